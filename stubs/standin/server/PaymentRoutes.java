package standin.server;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in of the payment server and of Mopay's (part of {@link StandInServer}). Not the real
 * services: it answers the control=payment funcs of vn.lanbevan.paymentsdk.Payment in the shapes
 * its callers read. The payment server is reached under /payment, Mopay under /mopay (Mopay calls
 * also carry direct=1); /payment/wap is the wap method's page, whose links are wap commands. Each
 * player (access_token) has a game-coin balance and a Mopay wallet kept in memory: a card, a bank
 * order, a wallet exchange or a Google purchase adds to the coins, each taken once; a refused
 * request gets code 111 and data.message, a request without a session 104.
 */
public final class PaymentRoutes {

	static final int LIST_OK = 100000;
	static final int OK = 110;
	static final int REFUSED = 111;
	static final int NO_SESSION = 104;
	/** VND per game coin. */
	static final long RATE = 100;
	static final long WALLET_START = 500000;
	static final long CARD_VALUE = 10000;
	static final long[] AMOUNTS = { 10000, 20000, 50000, 100000, 200000 };
	static final String UNIT = "xu";

	static final class Order {
		final String user;
		final long amount;
		boolean checkedOut;
		boolean paid;

		Order(String user, long amount) {
			this.user = user;
			this.amount = amount;
		}
	}

	private static final Map<String, Long> COINS = new HashMap<String, Long>();
	private static final Map<String, Long> WALLETS = new HashMap<String, Long>();
	private static final Set<String> USED_CARDS = new HashSet<String>();
	private static final Map<String, Order> ORDERS = new HashMap<String, Order>();
	/** transaction id handed out in a list -> SKU. */
	private static final Map<String, String> TRANSACTIONS = new HashMap<String, String>();
	private static final Set<String> GOOGLE_TOKENS = new HashSet<String>();
	private static long nextOrder = 1;

	private PaymentRoutes() {
	}

	static void install() {
		route("payment_list", PaymentRoutes::paymentList);
		route("payment_card", PaymentRoutes::card);
		route("verify_card", PaymentRoutes::card);
		route("payment_bank", PaymentRoutes::bankLink);
		route("get_link_banking", PaymentRoutes::bankLink);
		route("payment_bank_create_order", PaymentRoutes::createOrder);
		route("payment_bank_checkout", PaymentRoutes::checkout);
		route("payment_bank_confirm", PaymentRoutes::confirm);
		route("get_sms_content", PaymentRoutes::smsContent);
		route("payment_google", PaymentRoutes::google);
		route("get_payment_exchange", PaymentRoutes::exchangeTable);
		route("balance", PaymentRoutes::balance);
		route("exchange_credit", PaymentRoutes::exchangeCredit);
		route("get_banking_price", PaymentRoutes::bankingPrice);
		// the bank's own page that a payment_bank link opens in the browser
		StandInServer.route("/payment/bank", PaymentRoutes::bankPage);
		// the wap method's page, whose links are the commands that Payment's wap WebView takes
		StandInServer.route("/payment/wap", PaymentRoutes::wapPage);
	}

	private static void route(String func, StandInServer.Handler handler) {
		StandInServer.route("payment/" + func, r -> {
			if (isEmpty(r.param("access_token"))) {
				return reply(NO_SESSION, "no session", "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại", null);
			}
			synchronized (PaymentRoutes.class) {
				return handler.handle(r);
			}
		});
	}

	// ---- the lists

	private static String paymentList(StandInServer.Request r) throws JSONException {
		boolean mopay = "1".equals(r.param("direct"));
		JSONObject data = new JSONObject();
		data.put("title", mopay ? "Mopay" : "Nạp tiền");
		data.put("description", "Chọn hình thức thanh toán");
		data.put("hotline", "1900 0000");
		data.put("rate", "Tỉ giá");
		data.put("warning", new JSONObject().put("before", "").put("after", ""));
		JSONArray items = new JSONArray();
		items.put(cardMethod());
		items.put(bankMethod(!mopay));
		items.put(smsMethod(r));
		if (mopay) {
			items.put(method("Ví Mopay", "wallet", "mopay_vi"));
		} else {
			items.put(inappMethod());
			items.put(method("Wap", "wap", "").put("link", StandInServer.BASE + "/payment/wap?access_token=" + user(r)));
			items.put(method("Mopay", "mopaysdk", "mopay"));
		}
		data.put("items", items);
		return reply(mopay ? OK : LIST_OK, "ok", "", data);
	}

	private static JSONObject method(String title, String payType, String logo) throws JSONException {
		return new JSONObject().put("title", title).put("pay_type", payType).put("logo", logo);
	}

	private static JSONObject cardMethod() throws JSONException {
		JSONArray cards = new JSONArray();
		String[][] telcos = { { "Viettel", "VTT", "viettel" }, { "Mobifone", "VMS", "mobiphone" },
				{ "Vinaphone", "VNP", "vinaphone" } };
		for (String[] telco : telcos) {
			cards.put(new JSONObject().put("message", telco[0]).put("card", telco[1]).put("code", telco[1])
					.put("logo", "telco_" + telco[2]).put("input", "serial,pin").put("keyboard_state", "number")
					.put("confirm", "Bạn có muốn nạp thẻ " + telco[0] + "?"));
		}
		return method("Thẻ cào", "card", "mopay_card").put("items", cards);
	}

	private static JSONObject bankMethod(boolean cardInApp) throws JSONException {
		JSONArray banks = new JSONArray();
		String[][] list = { { "Vietcombank", "VCB", "vietcombank" }, { "ACB", "ACB", "acb" },
				{ "Techcombank", "TCB", "tech" } };
		for (String[] bank : list) {
			banks.put(new JSONObject().put("message", bank[0]).put("type", "atm").put("code", bank[1])
					.put("logo", "bank_" + bank[2]));
		}
		JSONObject method = method("Ngân hàng", "banking", "mopay_bank").put("items", banks)
				.put("prices", prices());
		if (cardInApp) {
			method.put("subtitle", "mbanking");
		}
		return method;
	}

	private static JSONArray prices() throws JSONException {
		JSONArray prices = new JSONArray();
		for (long amount : AMOUNTS) {
			prices.put(new JSONObject().put("message", String.valueOf(amount)).put("description", vnd(amount)));
		}
		return prices;
	}

	private static JSONObject smsMethod(StandInServer.Request r) throws JSONException {
		JSONArray packages = new JSONArray();
		packages.put(new JSONObject().put("message", "SMS " + vnd(10000)).put("description", "Nhận " + coins(10000) + " " + UNIT)
				.put("money", vnd(10000)).put("phone", "8798").put("content", "NAP " + user(r))
				.put("confirm", "Gửi tin nhắn NAP tới 8798 (" + vnd(10000) + ")?"));
		return method("SMS", "sms", "mopay_sms").put("items", packages);
	}

	private static JSONObject inappMethod() throws JSONException {
		JSONArray skus = new JSONArray();
		long[][] packs = { { 100, 22000 }, { 500, 109000 } };
		for (long[] pack : packs) {
			String sku = "quameren.coin" + pack[0];
			String transaction = UUID.randomUUID().toString();
			TRANSACTIONS.put(transaction, sku);
			skus.put(new JSONObject().put("message", pack[0] + " " + UNIT).put("money", vnd(pack[1])).put("code", sku)
					.put("transaction_id", transaction).put("confirm", "Mua " + pack[0] + " " + UNIT + " qua Google Play?"));
		}
		return method("Google Play", "inapp_google", "mopay_inapp").put("items", skus);
	}

	private static String exchangeTable(StandInServer.Request r) throws JSONException {
		JSONArray table = new JSONArray();
		String[][] kinds = { { "Thẻ cào", "card" }, { "Ngân hàng", "banking" } };
		for (String[] kind : kinds) {
			JSONArray rows = new JSONArray();
			for (long amount : AMOUNTS) {
				rows.put(new JSONObject().put("identify", String.valueOf(amount)).put("message", vnd(amount))
						.put("description", coins(amount) + " " + UNIT));
			}
			table.put(new JSONObject().put("title", kind[0]).put("identify", kind[1]).put("items", rows));
		}
		return reply(OK, "ok", "", table);
	}

	private static String wapPage(StandInServer.Request r) throws Exception {
		String content = URLEncoder.encode("NAP " + user(r), "UTF-8");
		String[][] links = { { "SMS " + vnd(10000), "action=pay_sms&phone=8798&content=" + content },
				{ "Tỉ giá", "action=message&message=" + URLEncoder.encode("1 " + UNIT + " = " + vnd(RATE), "UTF-8") },
				{ "Hình thức khác", "action=open_payment_list" }, { "Đóng", "action=close_browser" } };
		StringBuilder page = new StringBuilder("<html><head><title>Wap</title></head><body>");
		for (String[] link : links) {
			page.append("<p><a href=\"mobo://").append(link[1]).append("\">").append(link[0]).append("</a></p>");
		}
		return page.append("</body></html>").toString();
	}

	// ---- card

	private static String card(StandInServer.Request r) throws JSONException {
		String serial = r.param("serial");
		String pin = r.param("pin");
		String card = r.param("card");
		if (isEmpty(card) || isEmpty(serial) || isEmpty(pin)) {
			return refused("Thiếu thông tin thẻ");
		}
		if (!serial.matches("[0-9]{6,20}") || !pin.matches("[0-9]{6,20}")) {
			return refused("Số seri hoặc mã PIN không hợp lệ");
		}
		if (!USED_CARDS.add(card + "/" + serial + "/" + pin)) {
			return refused("Thẻ đã được sử dụng");
		}
		int code = "1".equals(r.param("direct")) ? OK : 100010;
		return reply(code, "card accepted", "", credit(user(r), CARD_VALUE));
	}

	// ---- bank

	private static String bankLink(StandInServer.Request r) throws JSONException {
		boolean mopay = "1".equals(r.param("direct"));
		String bank = mopay ? r.param("bank_code") : r.param("code");
		long amount = amount(mopay ? r.param("money") : r.param("amount"));
		if (isEmpty(bank) || amount <= 0) {
			return refused("Số tiền không hợp lệ");
		}
		String order = newOrder(user(r), amount);
		return reply(mopay ? OK : 100060, "link", "",
				new JSONObject().put("link", StandInServer.BASE + "/payment/bank?order_value=" + order));
	}

	private static String bankPage(StandInServer.Request r) throws JSONException {
		synchronized (PaymentRoutes.class) {
			Order order = ORDERS.get(r.param("order_value"));
			if (order == null || order.paid) {
				return reply(REFUSED, "unknown order", "Đơn hàng không tồn tại hoặc đã thanh toán", null);
			}
			order.paid = true;
			return reply(OK, "paid", "", credit(order.user, order.amount));
		}
	}

	private static String createOrder(StandInServer.Request r) throws JSONException {
		long amount = amount(r.param("amount"));
		if (isEmpty(r.param("code")) || amount <= 0) {
			return refused("Số tiền không hợp lệ");
		}
		return reply(200060, "order created", "", new JSONObject().put("order_value", newOrder(user(r), amount)));
	}

	private static String checkout(StandInServer.Request r) throws JSONException {
		Order order = ORDERS.get(r.param("order_value"));
		if (order == null || order.paid || !order.user.equals(user(r))) {
			return refused("Đơn hàng không tồn tại");
		}
		String number = r.param("cardnumber");
		String month = r.param("cardmonth");
		String year = r.param("cardyear");
		if (number == null || !number.matches("[0-9]{12,19}") || isEmpty(r.param("cardname"))
				|| month == null || !month.matches("0?[1-9]|1[0-2]") || year == null || !year.matches("[0-9]{2}")) {
			return refused("Thông tin thẻ không hợp lệ");
		}
		order.checkedOut = true;
		return reply(200062, "otp sent", "", new JSONObject().put("message", "Mã OTP đã được gửi tới số điện thoại của chủ thẻ"));
	}

	private static String confirm(StandInServer.Request r) throws JSONException {
		Order order = ORDERS.get(r.param("order_value"));
		if (order == null || order.paid || !order.checkedOut || !order.user.equals(user(r))) {
			return refused("Đơn hàng không tồn tại");
		}
		String otp = r.param("otp_user");
		if (otp == null || !otp.matches("[0-9]{4,8}")) {
			return refused("Mã OTP không đúng");
		}
		order.paid = true;
		return reply(200064, "paid", "", credit(order.user, order.amount));
	}

	private static String bankingPrice(StandInServer.Request r) throws JSONException {
		if (isEmpty(r.param("bank_code"))) {
			return refused("Ngân hàng không hợp lệ");
		}
		JSONArray prices = new JSONArray();
		for (long amount : AMOUNTS) {
			prices.put(new JSONObject().put("identify", String.valueOf(amount)).put("message", vnd(amount)));
		}
		return reply(OK, "ok", "", prices);
	}

	// ---- SMS, Google

	private static String smsContent(StandInServer.Request r) throws JSONException {
		String number = r.param("service_number");
		if (isEmpty(number)) {
			return refused("Đầu số không hợp lệ");
		}
		String content = "NAP " + user(r);
		return reply(OK, "sms", "", new JSONObject().put("phone", number).put("content", content)
				.put("message", "Gửi tin nhắn " + content + " tới " + number + "?"));
	}

	private static String google(StandInServer.Request r) throws JSONException {
		String sku = TRANSACTIONS.get(r.param("transaction_id"));
		JSONObject purchase;
		try {
			purchase = new JSONObject(r.param("receipt_data") == null ? "" : r.param("receipt_data"));
		} catch (JSONException e) {
			return refused("Biên nhận không hợp lệ");
		}
		String token = purchase.optString("purchaseToken");
		if (sku == null || !sku.equals(purchase.optString("productId")) || token.isEmpty()) {
			return refused("Giao dịch không hợp lệ");
		}
		if (!GOOGLE_TOKENS.add(token)) {
			return refused("Giao dịch đã được ghi nhận trước đó");
		}
		TRANSACTIONS.remove(r.param("transaction_id"));
		long coins = Long.parseLong(sku.substring("quameren.coin".length()));
		return reply(100030, "purchase taken", "", credit(user(r), coins * RATE));
	}

	// ---- Mopay wallet

	private static String balance(StandInServer.Request r) throws JSONException {
		String user = user(r);
		JSONObject data = new JSONObject();
		data.put("balance", String.valueOf(wallet(user)));
		data.put("last_update", String.valueOf(System.currentTimeMillis() / 1000));
		data.put("exchange", new JSONObject().put("rate", String.valueOf(1.0 / RATE)).put("unit", UNIT));
		data.put("account", new JSONObject().put("fullname", "Mopay " + user.substring(0, Math.min(8, user.length())))
				.put("avatar", StandInServer.BASE + "/mopay/avatar.png"));
		data.put("more", new JSONObject().put("website", StandInServer.BASE + "/mopay/").put("store", "")
				.put("package_name", ""));
		return reply(OK, "ok", "", data);
	}

	private static String exchangeCredit(StandInServer.Request r) throws JSONException {
		String user = user(r);
		long credit = amount(r.param("credit"));
		if (credit <= 0) {
			return refused("Số tiền không hợp lệ");
		}
		if (credit > wallet(user)) {
			return refused("Số dư ví không đủ");
		}
		WALLETS.put(user, wallet(user) - credit);
		return reply(OK, "exchanged", "", credit(user, credit));
	}

	// ---- helpers

	private static String user(StandInServer.Request r) {
		return r.param("access_token");
	}

	private static long wallet(String user) {
		Long balance = WALLETS.get(user);
		return balance == null ? WALLET_START : balance;
	}

	private static String newOrder(String user, long amount) {
		String order = "OD" + (nextOrder++);
		ORDERS.put(order, new Order(user, amount));
		return order;
	}

	/** Adds the coins of amount VND to the player; the coins panel's data. */
	private static JSONObject credit(String user, long amount) throws JSONException {
		Long had = COINS.get(user);
		long total = (had == null ? 0 : had) + coins(amount);
		COINS.put(user, total);
		return new JSONObject().put("credit", String.valueOf(total))
				.put("message", "Bạn đã nạp " + vnd(amount) + ", số " + UNIT + " hiện có:").put("unit", UNIT);
	}

	private static long coins(long amount) {
		return amount / RATE;
	}

	private static long amount(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String vnd(long amount) {
		return String.format("%,d", amount).replace(',', '.') + " VNĐ";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static String refused(String message) throws JSONException {
		return reply(REFUSED, "refused", "", new JSONObject().put("message", message));
	}

	private static String reply(int code, String desc, String message, Object data) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("code", code);
		reply.put("desc", desc);
		reply.put("message", message);
		reply.put("data", data == null ? JSONObject.NULL : data);
		return reply.toString();
	}
}
