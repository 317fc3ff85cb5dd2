package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in of the event server (part of {@link StandInServer}). Not the real service:
 * control=event&func=get_link answers the event page, control=payment&func=payment_google takes
 * the Google purchase that the event SDK submits, keeps it in memory and answers with the page to
 * show after it (data.url_return). An order is taken once.
 */
final class EventRoutes {

	/** order id -> SKU of the purchases taken, oldest first. */
	private static final Map<String, String> ORDERS = new LinkedHashMap<String, String>();

	private EventRoutes() {
	}

	static void install() {
		StandInServer.route("event/get_link", EventRoutes::eventPage);
		StandInServer.route("/service payment/payment_google", EventRoutes::paymentGoogle);
		StandInServer.route("event/purchase_result", EventRoutes::purchaseResult);
	}

	private static String eventPage(StandInServer.Request request) {
		String accessToken = request.param("access_token");
		if (accessToken == null || accessToken.isEmpty() || request.param("otp") == null
				|| request.param("token") == null) {
			return page("Events", "Please log in to see the events.");
		}
		List<String> skus;
		synchronized (ORDERS) {
			skus = new ArrayList<String>(ORDERS.values());
		}
		return page("Events", skus.isEmpty() ? "No purchase yet." : "Your purchases: " + String.join(", ", skus));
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
