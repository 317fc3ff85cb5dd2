package sfs2x.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;
import standin.chat.ChatServer;

/**
 * Replacement of the SmartFox client API's SmartFox (stubs/: the real API is served by no registry). There is
 * no network: connect opens a session on the chat server's plain stand-in in this process
 * (standin.chat.ChatServer, at 127.0.0.1:9933) and send hands it each request. The server's events reach the
 * listeners one at a time, in order, on the session's delivery thread. disconnect closes the session without
 * an event.
 */
public class SmartFox {

	private static final Logger LOG = Logger.getLogger("SmartFox");

	private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
	private ConfigData config;
	private volatile ChatServer.Session session;

	public SmartFox(boolean debug) {
	}

	public synchronized void addEventListener(String type, IEventListener listener) {
		List<IEventListener> list = listeners.get(type);
		if (list == null) {
			list = new ArrayList<IEventListener>();
			listeners.put(type, list);
		}
		list.add(listener);
	}

	public void connect(ConfigData config) {
		if (isConnected()) {
			return;
		}
		this.config = config;
		session = ChatServer.connect(config.getHost(), config.getPort(), this::fire);
	}

	public void send(IRequest request) {
		ChatServer.Session current = session;
		if (current != null) {
			current.send(request);
		}
	}

	public boolean isConnected() {
		ChatServer.Session current = session;
		return current != null && current.isOpen();
	}

	/** The in-process connection opens at once, so it is never pending. */
	public boolean isConnecting() {
		return false;
	}

	public void disconnect() {
		ChatServer.Session current = session;
		session = null;
		if (current != null) {
			current.close();
		}
	}

	public ConfigData getConfig() {
		return config;
	}

	private void fire(BaseEvent event) {
		List<IEventListener> targets;
		synchronized (this) {
			List<IEventListener> list = listeners.get(event.getType());
			targets = list == null ? new ArrayList<IEventListener>() : new ArrayList<IEventListener>(list);
		}
		for (IEventListener listener : targets) {
			try {
				listener.dispatch(event);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "listener of " + event.getType() + " failed", e);
			}
		}
	}
}
