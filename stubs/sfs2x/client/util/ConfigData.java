package sfs2x.client.util;

/**
 * Replacement of the SmartFox client API's ConfigData (stubs/: the real API is served by no registry): where
 * and how SmartFox connects. Only host, port and zone matter to the in-process connection.
 */
public class ConfigData {

	private String host;
	private int port;
	private String udpHost;
	private int udpPort;
	private boolean useBBox;
	private int httpPort;
	private boolean debug;
	private String zone;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUdpHost(String udpHost) {
		this.udpHost = udpHost;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public void setUseBBox(boolean useBBox) {
		this.useBBox = useBBox;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
}
