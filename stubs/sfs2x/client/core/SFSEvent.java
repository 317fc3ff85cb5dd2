package sfs2x.client.core;

import java.util.Map;

/**
 * Replacement of the SmartFox client API's SFSEvent (stubs/: the real API is served by no registry): the
 * event type names that the chat client listens for.
 */
public class SFSEvent extends BaseEvent {

	public static final String CONNECTION = "connection";
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String LOGIN_ERROR = "loginError";
	public static final String CONNECTION_ATTEMPT_HTTP = "connectionAttemptHttp";
	public static final String CONNECTION_LOST = "connectionLost";
	public static final String CONNECTION_RESUME = "connectionResume";
	public static final String CONNECTION_RETRY = "connectionRetry";
	public static final String HANDSHAKE = "handshake";
	public static final String CONFIG_LOAD_SUCCESS = "configLoadSuccess";
	public static final String SOCKET_ERROR = "socketError";
	public static final String EXTENSION_RESPONSE = "extensionResponse";

	public SFSEvent(String type, Map<String, Object> arguments) {
		super(type, arguments);
	}
}
