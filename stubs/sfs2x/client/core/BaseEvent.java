package sfs2x.client.core;

import java.util.Map;

/**
 * Replacement of the SmartFox client API's BaseEvent (stubs/: the real API is served by no registry): an
 * event type and its arguments ("data" of a login; "cmd" and "params" of an extension response).
 */
public class BaseEvent {

	private final String type;
	private final Map<String, Object> arguments;

	public BaseEvent(String type, Map<String, Object> arguments) {
		this.type = type;
		this.arguments = arguments;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}
}
