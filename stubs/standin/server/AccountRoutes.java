package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.SignInAccounts;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Plain stand-in of the account/graph server and the domain lookup (part of {@link StandInServer}).
 * Not the real service: it keeps accounts by phone, their passwords, sessions and PINs in memory,
 * and answers MoboApi's control/func calls in the reply shapes that the callers parse
 * ({"code","message","data"}). PINs go to an outbox in place of SMS ({@link #lastSms}).
 */
public final class AccountRoutes {

	/** Same value as res/values/servers.xml secretkey_id: the info reply's device id is RC4 under it. */
	static final String SECRET_ID = "standin-secret-id";
	static final String PASSWORD_RULE = "^.{6,25}$";

	private static final Gson GSON = new Gson();
	private static final SecureRandom RANDOM = new SecureRandom();

	static final class Account {
		String moboId;
		String phone;
		String prefix = "84";
		String password;
		String token;
		String fullname = "";
		String pin;
		String pinPhone;
		String facebookToken;
		String googleToken;
		boolean active;
	}

	private static final Map<String, Account> BY_PHONE = new HashMap<String, Account>();
	private static final Map<String, Account> BY_MOBO_ID = new HashMap<String, Account>();
	private static final Map<String, Account> SESSIONS = new HashMap<String, Account>();
	private static final Map<String, Account> BY_FACEBOOK = new HashMap<String, Account>();
	private static final Map<String, Account> BY_GOOGLE = new HashMap<String, Account>();
	private static final Map<String, Account> GUESTS = new HashMap<String, Account>();
	private static final Map<String, Set<Account>> BY_DEVICE = new HashMap<String, Set<Account>>();
	private static final Map<String, String> SMS = new HashMap<String, String>();
	private static long nextMoboId = 100000001L;

	private AccountRoutes() {
	}

	/** The last text sent to a phone (any form of the number), or null. */
	public static synchronized String lastSms(String phone) {
		return SMS.get(national(phone, ""));
	}

	static void install() {
		// domain lookup (RequestCoordinator)
		route("init/server", r -> reply("1", "", urls()));
		// start-up and device
		route("init/ntp", r -> reply("103", "", map("timestamps", System.currentTimeMillis() / 1000L)));
		route("init/info", AccountRoutes::info);
		route("init/track", r -> reply("1", "", null));
		route("init/referrer", r -> reply("1", "", null));
		route("init/phone_code", r -> reply("700010", "", countries()));
		route("game/server_list", r -> reply("1", "", list(map("server_id", "1", "name", "127.0.0.1", "status", "1"))));
		route("user/device_token", r -> reply("1", "", null));
		route("user/update_channel", r -> reply("1", "", null));
		route("user/appsflyer", r -> reply("500220", "", null));
		// session
		route("user/kick", AccountRoutes::kick);
		route("user/info", AccountRoutes::userInfo);
		route("user/level", AccountRoutes::level);
		route("user/authorize_device", r -> reply("500010", "", deviceAccounts(r, false)));
		route("user/account_trial", r -> reply("700010", "", deviceAccounts(r, true)));
		route("user/logout", AccountRoutes::logout);
		// login and registration
		route("user/register_quickly", AccountRoutes::registerQuickly);
		route("user/register_guest", AccountRoutes::registerGuest);
		route("user/login", AccountRoutes::login);
		route("user/authorize_map", AccountRoutes::login);
		route("user/authorize_facebook", r -> authorizeSocial(r, BY_FACEBOOK, r.param("facebook_token"), "500013", "500014"));
		route("user/authorize_google", r -> authorizeSocial(r, BY_GOOGLE, r.param("google_token"), "500025", "500026"));
		route("user/register_facebook", r -> registerSocial(r, true));
		route("user/register_google", r -> registerSocial(r, false));
		route("user/map_facebook", AccountRoutes::mapFacebook);
		// phone and password
		route("user/check_phone", AccountRoutes::checkPhone);
		route("user/check_account", AccountRoutes::checkAccount);
		route("user/send_code_active", AccountRoutes::sendCodeActive);
		route("user/check_active", AccountRoutes::checkActive);
		route("user/active", AccountRoutes::active);
		route("user/change_password", AccountRoutes::changePassword);
		route("user/send_code_forget", AccountRoutes::sendCodeForget);
		route("user/forgot_password", AccountRoutes::forgotPassword);
		// the sign-in services' profile APIs (settings google_userinfo_url, facebook_graph_url)
		route("/oauth2/v1/userinfo", AccountRoutes::googleUserInfo);
		route("/facebook/graph", AccountRoutes::facebookGraph);
	}

	private static void route(String key, StandInServer.Handler handler) {
		StandInServer.route(key, r -> {
			synchronized (AccountRoutes.class) {
				return handler.handle(r);
			}
		});
	}

	// ---- replies

	private static String reply(String code, String message, Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("message", message);
		if (data != null) {
			m.put("data", data);
		}
		return GSON.toJson(m);
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	private static List<Object> list(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object item : items) {
			l.add(item);
		}
		return l;
	}

	private static Map<String, Object> urls() {
		String base = StandInServer.BASE;
		return map("url_graph_mobo", base + "/graph", "url_service_mobo", base + "/service",
				"url_log_sdk", base + "/log", "url_payment_service", base + "/payment",
				"url_payment_mopay", base + "/mopay", "url_mobo_api", base + "/api/",
				"url_mobo_media", base + "/media/", "url_mobo_ftp", base + "/ftp/", "url_mobo_sfs", "127.0.0.1");
	}

	private static List<Object> countries() {
		return list(map("country", "vn", "phone", "84", "icon", StandInServer.BASE + "/media/flag/vn.png", "name", "Vietnam"),
				map("country", "us", "phone", "1", "icon", StandInServer.BASE + "/media/flag/us.png", "name", "United States"));
	}

	private static String flag(String prefix) {
		for (Object country : countries()) {
			if (prefix.equals(((Map<?, ?>) country).get("phone"))) {
				return (String) ((Map<?, ?>) country).get("icon");
			}
		}
		return "";
	}

	private static Map<String, Object> accountData(Account a) {
		return map("mobo_id", a.moboId, "access_token", a.token, "fullname", a.fullname,
				"phone", a.phone == null ? "" : a.phone, "email", "", "is_active", a.active, "level", "2", "remind", false);
	}

	// ---- accounts

	/** Digits only, national form ("0..."): "+84 912 345 678" with prefix 84 gives "0912345678". */
	private static String national(String phone, String prefix) {
		String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		if (!digits.startsWith("0")) {
			String dial = prefix == null || prefix.isEmpty() ? "84" : prefix.replaceAll("[^0-9]", "");
			if (digits.startsWith(dial) && digits.length() > dial.length()) {
				digits = "0" + digits.substring(dial.length());
			}
		}
		return digits;
	}

	private static String phone(StandInServer.Request r) {
		String phone = national(r.param("phone"), r.param("prefix"));
		return phone.matches("0[0-9]{8,10}") ? phone : null;
	}

	private static Account create(String phone) {
		Account a = new Account();
		a.moboId = String.valueOf(nextMoboId++);
		a.phone = phone;
		BY_MOBO_ID.put(a.moboId, a);
		if (phone != null) {
			BY_PHONE.put(phone, a);
		}
		return a;
	}

	/** A new session for the account on the requesting device; the account's older session ends. */
	private static Account signIn(Account a, StandInServer.Request r) {
		if (a.token != null) {
			SESSIONS.remove(a.token);
		}
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		a.token = token.toString();
		SESSIONS.put(a.token, a);
		String device = r.param("device_id") == null ? "" : r.param("device_id");
		BY_DEVICE.computeIfAbsent(device, d -> new LinkedHashSet<Account>()).add(a);
		return a;
	}

	private static Account session(StandInServer.Request r) {
		String token = r.param("access_token");
		return token == null ? null : SESSIONS.get(token);
	}

	/** The mobo id of the live session of that access token, or null (for the chat API, ChatApiRoutes). */
	static synchronized String sessionOwner(String token) {
		Account a = token == null ? null : SESSIONS.get(token);
		return a == null ? null : a.moboId;
	}

	private static String noSession() {
		return reply("500101", "Your session has expired, please sign in again.", null);
	}

	private static String badPhone() {
		return reply("500021", "The phone number is not valid.", null);
	}

	private static String sendPin(Account a, String phone) {
		a.pin = String.format("%04d", RANDOM.nextInt(10000));
		a.pinPhone = phone;
		SMS.put(phone, "Mobo code: " + a.pin);
		return reply("500030", "A code has been sent to " + phone + ".", map("phone", phone));
	}

	private static boolean validPassword(String password) {
		return password != null && password.matches(PASSWORD_RULE);
	}

	private static void setPhone(Account a, String phone) {
		if (a.phone != null) {
			BY_PHONE.remove(a.phone);
		}
		a.phone = phone;
		BY_PHONE.put(phone, a);
	}

	// ---- handlers

	private static String info(StandInServer.Request r) {
		JsonObject device = parse(r.param("request_info"));
		JsonObject network = parse(r.param("network_info"));
		String current = text(device, "did_current");
		String deviceId = current.startsWith("identify-") ? current : "identify-" + SecurityUtils.getMD5(
				text(device, "did1") + "|" + text(device, "did2") + "|" + text(device, "android_id") + "|" + text(device, "imei"));
		String location = text(network, "locate").toLowerCase();
		Map<String, Object> data = map(
				"device_id", SecurityUtils.encryptRC4(SECRET_ID + text(device, "otp"), deviceId),
				"link", "", "message", "", "location", location.isEmpty() ? "vn" : location,
				"kick_user", map("duration", 60, "status", true),
				"country", map("phone", "84", "icon", StandInServer.BASE + "/media/flag/vn.png"),
				"is_multi", false, "preg_password", PASSWORD_RULE,
				"message_password", "The password must have 6 to 25 characters.", "trackingTune", 0,
				"options", map("event", true, "game", true, "chat", true, "me_button", true, "gm", true, "remind", true));
		return reply("600000", "", data);
	}

	private static JsonObject parse(String json) {
		try {
			return JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}

	private static String kick(StandInServer.Request r) {
		if (session(r) == null) {
			return reply("600012", "Your account has been signed in on another device.", null);
		}
		return reply("600010", "", null);
	}

	private static String userInfo(StandInServer.Request r) {
		Account a = session(r);
		if (a == null) {
			return noSession();
		}
		return reply("500102", "", map("avatar", "", "fullname", a.fullname, "mobo_id", a.moboId,
				"phone", a.phone == null ? "" : a.phone, "email", "", "active", map("email", false, "phone", a.active)));
	}

	private static String level(StandInServer.Request r) {
		Account a = session(r);
		return a == null ? noSession() : reply("500100", "", accountData(a));
	}

	private static List<Object> deviceAccounts(StandInServer.Request r, boolean trial) {
		List<Object> out = new ArrayList<Object>();
		Set<Account> accounts = BY_DEVICE.get(r.param("device_id") == null ? "" : r.param("device_id"));
		if (accounts != null) {
			for (Account a : accounts) {
				if (!trial && a.token == null) {
					continue; // single sign-on offers live sessions only
				}
				out.add(trial ? map("mobo_id", a.moboId, "temporary", a.moboId, "is_active", a.active,
						"phone", a.phone == null ? "" : a.phone, "email", "") : accountData(a));
			}
		}
		return out;
	}

	private static String logout(StandInServer.Request r) {
		Account a = session(r);
		if (a != null) {
			SESSIONS.remove(a.token);
			a.token = null;
		}
		return reply("1", "", null);
	}

	private static String registerQuickly(StandInServer.Request r) {
		String given = r.param("phone") == null ? "" : r.param("phone");
		Account a;
		if (given.startsWith("@")) {
			a = BY_MOBO_ID.get(given.substring(1));
			if (a == null) {
				return reply("500011", "This account does not exist.", null);
			}
		} else {
			String phone = phone(r);
			if (phone == null) {
				return badPhone();
			}
			// A number typed in national form (0...) is found in any country; one that several
			// countries hold is asked about (500029). With its country code it is that country's.
			boolean national = given.replaceAll("[^0-9]", "").startsWith("0");
			String dial = r.param("prefix") == null ? "" : r.param("prefix").replaceAll("[^0-9]", "");
			List<Object> holders = new ArrayList<Object>();
			a = null;
			for (Account h : BY_MOBO_ID.values()) {
				if (phone.equals(h.phone) && (national || h.prefix.equals(dial))) {
					a = h;
					holders.add(map("mobo_id", h.moboId, "phone", h.phone, "icon", flag(h.prefix), "prefix", h.prefix));
				}
			}
			if (holders.size() > 1) {
				return reply("500029", "Several accounts use this number.", holders);
			}
			if (a == null) {
				a = create(phone);
				a.prefix = dial.isEmpty() ? a.prefix : dial;
			}
		}
		if (a.password != null) {
			// a password is set: the user signs in with it
			return reply("100", "", map("mobo_id", a.moboId, "fullname", a.fullname));
		}
		signIn(a, r);
		return reply("500020", "", map("mobo_id", a.moboId, "access_token", a.token, "phone", a.phone, "fullname", a.fullname));
	}

	private static String registerGuest(StandInServer.Request r) {
		String device = r.param("device_id") == null ? "" : r.param("device_id");
		Account a = GUESTS.get(device);
		if (a != null && a.password != null) {
			return reply("500024", "This device's guest account has been activated with " + a.phone
					+ ". Sign in with it?", map("mobo_id", a.moboId, "fullname", a.fullname, "phone", a.phone));
		}
		if (a == null) {
			a = create(null);
			GUESTS.put(device, a);
		}
		signIn(a, r);
		return reply("500020", "", map("mobo_id", a.moboId, "access_token", a.token, "fullname", a.fullname));
	}

	private static String login(StandInServer.Request r) {
		Account a = phoneAccount(r);
		String refused = refusePassword(a, r);
		if (refused != null) {
			return refused;
		}
		signIn(a, r);
		return reply("500010", "", map("mobo_id", a.moboId, "access_token", a.token, "fullname", a.fullname));
	}

	/** The account of the request's phone, or null. */
	private static Account phoneAccount(StandInServer.Request r) {
		String phone = phone(r);
		return phone == null ? null : BY_PHONE.get(phone);
	}

	/** The server's refusal when the account has no password or the request gives another, else null. */
	private static String refusePassword(Account a, StandInServer.Request r) {
		if (a == null || a.password == null) {
			return reply("500011", "This phone number has no account with a password.", null);
		}
		if (!a.password.equals(r.param("password"))) {
			return reply("500012", "The password is wrong.", null);
		}
		return null;
	}

	private static String authorizeSocial(StandInServer.Request r, Map<String, Account> linked, String token,
			String signedIn, String askPhone) {
		if (token == null || token.isEmpty()) {
			return reply("500015", "", null);
		}
		Account a = linked.get(token);
		if (a == null) {
			return reply(askPhone, "Enter a phone number for this account.", null);
		}
		signIn(a, r);
		return reply(signedIn, "", accountData(a));
	}

	private static String registerSocial(StandInServer.Request r, boolean facebook) {
		String token = r.param(facebook ? "facebook_token" : "google_token");
		Map<String, Account> linked = facebook ? BY_FACEBOOK : BY_GOOGLE;
		String phone = phone(r);
		if (phone == null) {
			return badPhone();
		}
		Account a = BY_PHONE.get(phone);
		if (a != null) {
			String other = facebook ? a.facebookToken : a.googleToken;
			if (other != null && !other.equals(token)) {
				return reply("500017", "This phone number is linked to another account.", map("mobo_id", a.moboId, "fullname", a.fullname));
			}
			return reply("500016", "Sign in to link this phone number.", map("mobo_id", a.moboId, "fullname", a.fullname));
		}
		a = create(phone);
		if (facebook) {
			a.facebookToken = token;
		} else {
			a.googleToken = token;
		}
		linked.put(token, a);
		signIn(a, r);
		return reply("500019", "", map("access_token", a.token, "fullname", a.fullname, "mobo_id", a.moboId));
	}

	private static String mapFacebook(StandInServer.Request r) {
		Account a = phoneAccount(r);
		String refused = refusePassword(a, r);
		if (refused != null) {
			return refused;
		}
		a.facebookToken = r.param("facebook_token");
		BY_FACEBOOK.put(a.facebookToken, a);
		return reply("500120", "", null);
	}

	private static String checkPhone(StandInServer.Request r) {
		String phone = phone(r);
		Account owner = phone == null ? null : BY_PHONE.get(phone);
		if (phone == null || (owner != null && owner.active)) {
			return reply("500060", "The phone number cannot be used.", null);
		}
		return reply("500061", "", null);
	}

	private static String checkAccount(StandInServer.Request r) {
		String phone = phone(r);
		if (phone == null) {
			return badPhone();
		}
		Account owner = BY_PHONE.get(phone);
		if (owner == null || owner == session(r)) {
			return reply("500064", "", null);
		}
		return reply(owner.active ? "500063" : "500062", "This phone number belongs to another account.",
				map("mobo_id", owner.moboId, "fullname", owner.fullname));
	}

	/** The signed-in account, else the one that holds the phone. */
	private static Account account(StandInServer.Request r, String phone) {
		Account a = session(r);
		return a != null ? a : phone == null ? null : BY_PHONE.get(phone);
	}

	private static String sendCodeActive(StandInServer.Request r) {
		String phone = phone(r);
		if (phone == null) {
			return badPhone();
		}
		Account a = account(r, phone);
		if (a == null) {
			return noSession();
		}
		Account owner = BY_PHONE.get(phone);
		if (owner != null && owner != a) {
			return reply("500022", "This phone number belongs to another account.", null);
		}
		return sendPin(a, phone);
	}

	private static String checkActive(StandInServer.Request r) {
		Account a = account(r, phone(r));
		if (a == null) {
			return noSession();
		}
		return a.active ? reply("500024", "", null) : reply("500023", "The account is not activated yet.", null);
	}

	private static String active(StandInServer.Request r) {
		Account a = BY_MOBO_ID.get(r.param("mobo_id"));
		if (a == null) {
			return reply("500011", "This account does not exist.", null);
		}
		if (a.pin == null || !a.pin.equals(r.param("pin"))) {
			return reply("500071", "The code is wrong.", null);
		}
		String password = r.param("password");
		if (password != null && !password.isEmpty()) {
			if (!validPassword(password)) {
				return reply("500072", "The password must have 6 to 25 characters.", null);
			}
			a.password = password;
		} else if (a.password == null) {
			return reply("500072", "The password must have 6 to 25 characters.", null);
		}
		setPhone(a, a.pinPhone);
		a.pin = null;
		a.active = true;
		return reply("500070", "The account has been activated.", null);
	}

	private static String changePassword(StandInServer.Request r) {
		Account a = session(r);
		if (a == null || !a.moboId.equals(r.param("mobo_id"))) {
			return noSession();
		}
		if (a.password == null || !a.password.equals(r.param("old_password"))) {
			return reply("500131", "The old password is wrong.", null);
		}
		if (!validPassword(r.param("new_password"))) {
			return reply("500072", "The password must have 6 to 25 characters.", null);
		}
		a.password = r.param("new_password");
		return reply("500130", "The password has been changed.", null);
	}

	private static String sendCodeForget(StandInServer.Request r) {
		String phone = phone(r);
		Account a = phone == null ? null : BY_PHONE.get(phone);
		if (a == null) {
			return reply("500011", "This phone number has no account.", null);
		}
		return sendPin(a, phone);
	}

	private static String forgotPassword(StandInServer.Request r) {
		String phone = phone(r);
		Account a = phone == null ? null : BY_PHONE.get(phone);
		if (a == null || a.pin == null || !a.pin.equals(r.param("pin")) || !phone.equals(a.pinPhone)) {
			return reply("500071", "The code is wrong.", null);
		}
		if (!validPassword(r.param("new_password"))) {
			return reply("500072", "The password must have 6 to 25 characters.", null);
		}
		a.password = r.param("new_password");
		a.pin = null;
		a.active = true;
		signIn(a, r);
		return reply("500130", "The password has been changed.", map("mobo_id", a.moboId, "access_token", a.token, "fullname", a.fullname));
	}

	/** Google's OAuth userinfo of the device's Google account (standin.SignInAccounts), for its token only. */
	private static String googleUserInfo(StandInServer.Request r) {
		SignInAccounts.Google g = SignInAccounts.google();
		if (g == null || !g.token.equals(r.param("access_token"))) {
			throw new IllegalArgumentException("Invalid Credentials");
		}
		return GSON.toJson(map("id", g.id, "email", g.accountName, "name", g.displayName, "picture", g.pictureUrl));
	}

	/** Graph's picture of the Facebook user (standin.SignInAccounts), "path" = "<id>/picture...", redirect=false. */
	private static String facebookGraph(StandInServer.Request r) {
		SignInAccounts.Facebook f = SignInAccounts.facebook();
		String path = r.param("path") == null ? "" : r.param("path");
		if (f == null || !path.startsWith(f.id + "/picture")) {
			throw new IllegalArgumentException("Unsupported get request.");
		}
		return GSON.toJson(map("data", map("url", StandInServer.BASE + "/media/facebook/" + f.id + ".png", "is_silhouette", false)));
	}
}
