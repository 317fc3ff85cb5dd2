package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in of the maker's HTTP servers (account/graph, service, payment, Mopay, event, chat API,
 * log, pixel tracking), on loopback only. Not the real service: each area's routes class answers the
 * paths that the project's clients call, in the reply shapes their callers parse, from what it keeps in
 * memory. The server URLs in res/values point at 127.0.0.1:{@link #PORT}.
 */
public final class StandInServer {

	public static final int PORT = 18480;
	public static final String BASE = "http://127.0.0.1:" + PORT;

	/** Answers one request with the reply body. */
	public interface Handler {
		String handle(Request request) throws Exception;
	}

	/** A request as received: path, the query and form parameters merged, and the raw body. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final String body;
		public final Map<String, String> headers;

		Request(String method, String path, Map<String, String> params, String body, Map<String, String> headers) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
			this.headers = headers;
		}

		public String param(String name) {
			return params.get(name);
		}

		/** "control/func" when both are given, else the path. */
		public String key() {
			String control = params.get("control");
			String func = params.get("func");
			return control != null && func != null ? control + "/" + func : path;
		}
	}

	private static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
	private static final List<Request> RECEIVED = Collections.synchronizedList(new ArrayList<Request>());
	private static HttpServer server;

	private StandInServer() {
	}

	/** Starts the server once per process; later calls do nothing. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		AccountRoutes.install();
		PaymentRoutes.install();
		EventRoutes.install();
		TrackingRoutes.install();
		ChatApiRoutes.install();
		// Each Robolectric sandbox loads its own copy of this class: the one listening is kept JVM-wide, so
		// that a new copy takes the port over from an earlier one.
		Object earlier = System.getProperties().get(HttpServer.class.getName());
		if (earlier instanceof HttpServer) {
			((HttpServer) earlier).stop(0);
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			System.getProperties().put(HttpServer.class.getName(), server);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server cannot listen on " + PORT, e);
		}
		server.createContext("/", StandInServer::serve);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			System.getProperties().remove(HttpServer.class.getName());
			server = null;
		}
	}

	public static boolean isRunning() {
		return server != null;
	}

	/**
	 * Routes a "control/func" pair, a path, or both as "path control/func" (which goes first), to its handler.
	 */
	public static void route(String key, Handler handler) {
		synchronized (ROUTES) {
			ROUTES.put(key, handler);
		}
	}

	/** The handler routed under the key, to wrap or put back. */
	public static Handler handler(String key) {
		synchronized (ROUTES) {
			return ROUTES.get(key);
		}
	}

	/** Every request received so far, oldest first. */
	public static List<Request> received() {
		synchronized (RECEIVED) {
			return new ArrayList<Request>(RECEIVED);
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("json")) {
			parseForm(body, params);
		}
		Map<String, String> headers = new HashMap<String, String>();
		for (String name : exchange.getRequestHeaders().keySet()) {
			headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
		}
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body, headers);
		RECEIVED.add(request);
		Handler handler;
		synchronized (ROUTES) {
			handler = ROUTES.get(request.path + " " + request.key());
			if (handler == null) {
				handler = ROUTES.get(request.key());
			}
			if (handler == null) {
				handler = ROUTES.get(request.path);
			}
		}
		int status = 200;
		String reply;
		if (handler == null) {
			status = 404;
			reply = "{\"code\":-1,\"message\":\"unknown " + request.key() + "\"}";
		} else {
			try {
				reply = handler.handle(request);
			} catch (Exception e) {
				status = 500;
				reply = "{\"code\":-1,\"message\":\"" + e + "\"}";
			}
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException | IOException e) {
				into.put(name, value);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
