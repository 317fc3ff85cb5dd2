package standin.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lib.sdk.tk.TrackingRequestTask;

/**
 * Plain stand-in of the pixel tracking server (part of {@link StandInServer}). Not the real service:
 * it takes the receiver/, activity/ and inappEvent/ posts of lib.sdk.tk, checks each token
 * (md5 of app + data + requestTime + the app's secret) against the secret registered for the app,
 * and counts the accepted posts of each track id.
 */
public final class TrackingRoutes {

	/** app -> secret key. */
	private static final Map<String, String> SECRETS = new HashMap<String, String>();
	/** track id -> posts accepted. */
	private static final Map<String, Integer> COUNTS = new HashMap<String, Integer>();

	private TrackingRoutes() {
	}

	static void install() {
		StandInServer.route("/receiver/", TrackingRoutes::track);
		StandInServer.route("/activity/", TrackingRoutes::track);
		StandInServer.route("/inappEvent/", TrackingRoutes::track);
	}

	/** Makes the stand-in know an app and the secret its tokens are signed with. */
	public static void registerApp(String app, String secretKey) {
		synchronized (SECRETS) {
			SECRETS.put(app, secretKey);
		}
	}

	private static String track(StandInServer.Request request) throws JSONException {
		String app = request.param("app");
		String data = request.param("data");
		String time = request.param("requestTime");
		String token = request.param("token");
		String secret;
		synchronized (SECRETS) {
			secret = SECRETS.get(app);
		}
		if (secret == null) {
			return reply(-1, "unknown app " + app, null);
		}
		if (data == null || time == null || token == null
				|| !token.equals(TrackingRequestTask.md5(app + data + time + secret))) {
			return reply(-2, "invalid token", null);
		}
		String trackId = new JSONObject(data).optString("trackId");
		int count;
		synchronized (COUNTS) {
			count = COUNTS.containsKey(trackId) ? COUNTS.get(trackId) + 1 : 1;
			COUNTS.put(trackId, count);
		}
		JSONObject result = new JSONObject();
		result.put("trackId", trackId);
		result.put("count", count);
		return reply(1, "ok", result);
	}

	private static String reply(int code, String message, JSONObject data) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("code", code);
		reply.put("message", message);
		if (data != null) {
			reply.put("data", data);
		}
		return reply.toString();
	}
}
