/*
 * Wraps a single SmartFox client and funnels its events into one ChatEventListener. The
 * constructor creates the SmartFox object that connect, disconnect, sendRequest and getZone rely
 * on, and subscribes this object to connection, login, retry, error and extension events. dispatch
 * then sorts each event into onConnected, onDisconnected or onEvent.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import com.smartfoxserver.v2.exceptions.SFSException;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;
import vn.lanbevan.mobo.common.SdkLogger;

public class SmartFoxClient implements IEventListener{
	
	private SmartFox smartFox;
	
    private ChatEventListener listener;

	public SmartFoxClient(ChatEventListener pChatEventListener) {
		this.setListener(pChatEventListener);
		addEventListeners();
	}

	private void addEventListeners() {
		this.smartFox = new SmartFox(true);
		this.smartFox.addEventListener("connection", this);
		this.smartFox.addEventListener("login", this);
		this.smartFox.addEventListener("logout", this);
		this.smartFox.addEventListener("loginError", this);
		this.smartFox.addEventListener("connectionAttemptHttp", this);
		this.smartFox.addEventListener("connectionLost", this);
		this.smartFox.addEventListener("connectionResume", this);
		this.smartFox.addEventListener("connectionRetry", this);
		this.smartFox.addEventListener("handshake", this);
		this.smartFox.addEventListener("configLoadSuccess", this);
		this.smartFox.addEventListener("socketError", this);
		this.smartFox.addEventListener("extensionResponse", this);
	}

	/**
	 * A request sent while disconnected is dropped with a warning, not queued. Send failures are
	 * logged and swallowed, so the caller never sees an error.
	 */
	public void sendRequest(IRequest pRequest) {
		try{
			if (isConnected()) {
				this.smartFox.send(pRequest);
			}else{
				SdkLogger.getInstance().warning("SmartfoxClient", "Smartfox disconnected");
			}
		}catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxClient", "sendMessage Error: "+e.getMessage());
		}
	}

	public void setListener(ChatEventListener listener) {
		this.listener = listener;
	}

	/**
	 * The same host and port serve both TCP and UDP. BlueBox tunnelling is on with HTTP port 80,
	 * and the zone is fixed. Errors are logged, not thrown, and the debug line only means the
	 * connect call returned.
	 */
	public void connect(String pIP, int pPort) {
		try {
			ConfigData vnConfig = new ConfigData();
			vnConfig.setHost(pIP);
			vnConfig.setPort(pPort);

			vnConfig.setUdpHost(pIP);
			vnConfig.setUdpPort(pPort);

			vnConfig.setUseBBox(true);

			vnConfig.setHttpPort(80);
			vnConfig.setDebug(false);
			vnConfig.setZone("ServerMobo");
			this.smartFox.connect(vnConfig);
			SdkLogger.getInstance().debug("SmartfoxClient", "Connected to "+pIP+":"+pPort);
		} catch (Exception e) {
			SdkLogger.getInstance().error("SmartfoxClient", "connect Error: " + e.getMessage());
		}

	}

	/**
	 * Disconnect is issued only when a connection exists or is in progress, so on an idle client
	 * it does nothing.
	 */
	public void disconnect() {
		if (this.smartFox.isConnected() || this.smartFox.isConnecting()) {
			this.smartFox.disconnect();
		}
	}

	@Override
	public void dispatch(BaseEvent pEvent) throws SFSException {
		// A connection event goes to onConnected. Connection lost, socket error and an HTTP
		// connection attempt are all reported as disconnection. Every other registered event, such
		// as login or extensionResponse, falls through to onEvent.
		if("connection".equalsIgnoreCase(pEvent.getType()) && listener != null){
			this.listener.onConnected();
		} else if (("connectionLost".equalsIgnoreCase(pEvent.getType()) || "socketError".equalsIgnoreCase(pEvent.getType()) || "connectionAttemptHttp".equalsIgnoreCase(pEvent.getType())) && listener != null) {
			this.listener.onDisconnected();
		} else {
			this.listener.onEvent(pEvent);	
		}		
	}

	public String getZone() {
		return this.smartFox.getConfig().getZone();
	}

	public boolean isConnected() {
		if(this.smartFox!=null){
			return this.smartFox.isConnected();
		}
		return false;
	}
}
