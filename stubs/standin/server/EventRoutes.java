package standin.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in of the event server (part of {@link StandInServer}). Not the real service:
 * control=event&func=get_link answers the event page to a request signed with the event key (otp
 * of the current 30 s step, token over the query values), its links being the page commands of
 * the cliect_id scheme; control=payment&func=payment_google takes the Google purchase that the
 * event SDK submits, keeps it in memory and answers with the page to show after it
 * (data.url_return). An order is taken once.
 */
final class EventRoutes {

	/** Same value as res/values/strings_event.xml event_secret_key. */
	static final String SECRET_KEY = "standin-event-secret";
	/** Same value as res/values/strings_event.xml cliect_id: the scheme of the page commands. */
	static final String SCHEME = "sixworldevent://";
	/** The query values that the token covers, in order, after the type and before the otp. */
	private static final String[] SIGNED = { "access_token", "channel", "platform", "user_agent", "telco", "lang",
			"ip_user", "version", "app", "package_name", "device_id", "channel_cfg", "info" };
	static final String EVENT_SKU = "quameren.event.gem10";

	/** order id -> SKU of the purchases taken, oldest first. */
	private static final Map<String, String> ORDERS = new LinkedHashMap<String, String>();

	private EventRoutes() {
	}

	static void install() {
		StandInServer.route("event/get_link", EventRoutes::eventPage);
		StandInServer.route("/service payment/payment_google", EventRoutes::paymentGoogle);
		StandInServer.route("event/purchase_result", EventRoutes::purchaseResult);
		StandInServer.route("event/rules", r -> page("Rules", "One gift code a player; gems bought in the event count twice."));
	}

	private static String eventPage(StandInServer.Request request) throws Exception {
		String accessToken = request.param("access_token");
		if (accessToken == null || accessToken.isEmpty() || !signed(request, "eventget_link")) {
			return page("Events", "Please log in to see the events.");
		}
		List<String> skus;
		synchronized (ORDERS) {
			skus = new ArrayList<String>(ORDERS.values());
		}
		String rules = URLEncoder.encode(StandInServer.BASE + "/service/?control=event&func=rules", "UTF-8");
		String gift = "SW" + Integer.toHexString(accessToken.hashCode()).toUpperCase();
		String meta = URLEncoder.encode("event=gem10&info=" + request.param("info"), "UTF-8");
		return page("Events", (skus.isEmpty() ? "No purchase yet." : "Your purchases: " + String.join(", ", skus))
				+ "</p><p>" + link("action=copy&msg=" + gift, "Gift code " + gift)
				+ link("action=open_fullscreen&url=" + rules, "Rules")
				+ link("action=open_browser&url=" + rules, "Rules in the browser")
				+ link("action=event&method=google&code=" + EVENT_SKU + "&data=" + meta, "Buy 10 gems"));
	}

	private static String link(String command, String text) {
		return "<a href=\"" + SCHEME + command + "\">" + text + "</a><br>";
	}

	/** Whether otp is the code of this or a neighbouring 30 s step and token signs the values with it. */
	private static boolean signed(StandInServer.Request request, String type) throws Exception {
		String otp = request.param("otp");
		String token = request.param("token");
		if (otp == null || token == null) {
			return false;
		}
		long step = System.currentTimeMillis() / 1000 / 30;
		boolean current = false;
		for (long s = step - 1; s <= step + 1; s++) {
			byte[] hash = hmac(java.nio.ByteBuffer.allocate(8).putLong(s).array());
			int offset = hash[hash.length - 1] & 0xf;
			int code = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			current |= otp.equals(String.format("%06d", code % 1000000));
		}
		StringBuilder data = new StringBuilder(type);
		for (String name : SIGNED) {
			data.append(request.param(name));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : hmac(data.append(otp).toString().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return current && hex.toString().equals(token);
	}

	private static byte[] hmac(byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return mac.doFinal(data);
	}

	private static String paymentGoogle(StandInServer.Request request) throws JSONException {
		String receipt = request.param("receipt_data");
		JSONObject purchase;
		try {
			purchase = new JSONObject(receipt == null ? "" : receipt);
		} catch (JSONException e) {
			return reply(-1, "receipt_data is not a purchase", null);
		}
		String orderId = purchase.optString("mOrderId");
		String sku = purchase.optString("mSku");
		if (orderId.isEmpty() || sku.isEmpty() || purchase.optString("mToken").isEmpty()) {
			return reply(-1, "receipt_data lacks mOrderId, mSku or mToken", null);
		}
		synchronized (ORDERS) {
			if (ORDERS.containsKey(orderId)) {
				return reply(-2, "order " + orderId + " was already taken", null);
			}
			ORDERS.put(orderId, sku);
		}
		JSONObject data = new JSONObject();
		data.put("url_return", StandInServer.BASE + "/?control=event&func=purchase_result&order_id=" + orderId);
		return reply(1, "ok", data);
	}

	private static String purchaseResult(StandInServer.Request request) {
		String sku;
		synchronized (ORDERS) {
			sku = ORDERS.get(request.param("order_id"));
		}
		return page("Purchase", sku == null ? "Unknown order." : "Purchase of " + sku + " received.");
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

	private static String page(String title, String text) {
		return "<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
	}
}
