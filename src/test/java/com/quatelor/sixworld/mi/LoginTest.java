package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.SignInAccounts;
import standin.server.AccountRoutes;
import standin.server.StandInServer;
import vn.lanbevan.mobo.model.ModelCountryCode;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * Login and logout as the game asks for them (Robgrave.showLogin, Robgrave.doLogout), through the
 * SDK's screens, against the stand-in account server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static final int LOGIN = 11, LOGOUT = 12, BACK = 13;

	/**
	 * A fresh install each time: no session kept in memory from an earlier test in this JVM, and no
	 * live session of this device on the server, which would sign the game in by itself (single
	 * sign-on).
	 */
	@Before
	@After
	public void noSessionOnThisDevice() throws Exception {
		StandInServer.start();
		if (deviceId() != null) {
			JSONArray live = new JSONObject(server("authorize_device", "device_id", deviceId())).getJSONArray("data");
			for (int i = 0; i < live.length(); i++) {
				server("logout", "access_token", live.getJSONObject(i).getString("access_token"));
			}
		}
		UserSession.getInstance().clearUserInfo();
		// the sandbox's clock starts again with each test, while the last tap's time stays
		Field lastClick = AppUtils.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, 0L);
	}

	@Test
	public void aNewPhoneSignsInAtOnceAndTheGameGetsItsToken() throws Exception {
		showLogin();
		type("well_come_ed_phone", "0912000001");
		tap("mobo_login_ll_policy_checker");
		tap("well_come_bt_next");

		String token = awaitToken();
		assertEquals("0912000001", accountOf(token).getString("phone"));
		assertNotNull("the welcome banner", RunningGame.find("welcome_text_username"));
	}

	@Test
	public void aGuestSignsInWithTheDevicesGuestAccount() throws Exception {
		showLogin();
		tap("mobo_login_ll_policy_checker");
		tap("login_now");

		String token = awaitToken();
		assertEquals("a guest has no phone", "", accountOf(token).getString("phone"));
	}

	@Test
	public void facebookSignInAsksForAPhoneAndSignsInWithIt() throws Exception {
		SignInAccounts.setFacebook("fb-token-3", "fb-3", "Fb User");
		showLogin();
		tap("mobo_login_ll_policy_checker");
		tap("login_facebook_connect");

		await("the Facebook phone screen", () -> RunningGame.find("iv_avartar_info") != null);
		await("the Graph picture", () -> received("/facebook/graph") != null);
		assertTrue(received("/facebook/graph").param("path").startsWith("fb-3/picture"));
		type("well_come_ed_phone", "0912000003");
		tap("well_come_bt_next");

		String token = awaitToken();
		assertEquals("0912000003", accountOf(token).getString("phone"));
		assertEquals("fb-token-3", received("user/register_facebook").param("facebook_token"));
	}

	@Test
	public void googleSignInAsksForAPhoneAndSignsInWithIt() throws Exception {
		SignInAccounts.setGoogle("g.user@example.com", "g-token-3", "g-3", "G User", StandInServer.BASE + "/media/g-3.png");
		showLogin();
		tap("mobo_login_ll_policy_checker");
		tap("login_btn_gplus");

		await("the Google phone screen", () -> RunningGame.find("iv_avartar_info") != null);
		assertEquals("g-token-3", received("/oauth2/v1/userinfo").param("access_token"));
		type("well_come_ed_phone", "0912000033");
		tap("well_come_bt_next");

		String token = awaitToken();
		assertEquals("0912000033", accountOf(token).getString("phone"));
		assertEquals("g-token-3", received("user/register_google").param("google_token"));
	}

	@Test
	public void aGoogleProfileThatArrivesAfterALogoutStillLeadsToThePhoneScreen() throws Exception {
		SignInAccounts.setGoogle("g.user@example.com", "g-token-4", "g-4", "G User", StandInServer.BASE + "/media/g-4.png");
		StandInServer.Handler userInfo = StandInServer.handler("/oauth2/v1/userinfo");
		StandInServer.route("/oauth2/v1/userinfo", request -> {
			MoboSDK.getInstance().getAgp().logout(result -> { });
			return userInfo.handle(request);
		});
		try {
			showLogin();
			tap("mobo_login_ll_policy_checker");
			tap("login_btn_gplus");

			await("the Google phone screen", () -> RunningGame.find("iv_avartar_info") != null);
		} finally {
			StandInServer.route("/oauth2/v1/userinfo", userInfo);
		}
	}

	@Test
	public void aSavedAccountOfThisDeviceSignsInFromTheList() throws Exception {
		showLogin();
		View first = RunningGame.find("well_come_ed_phone");
		// an account used on this device earlier, whose session has ended
		String moboId = accountOf(signInElsewhere("0912000041", "84", deviceId())).getString("mobo_id");
		server("logout", "access_token", lastToken);
		Robgrave.showLogin(LOGIN, LOGOUT, BACK);
		// the first screen stays up until the SDK's start has asked the server and shows the new one
		View phone = await("the login screen again", () -> {
			View shown = RunningGame.find("well_come_ed_phone");
			return shown != first ? shown : null;
		});
		tap("mobo_login_ll_policy_checker");
		// the screen gets the device's saved accounts from the server after it shows
		ListView list = (ListView) phone.getRootView()
				.findViewById(ResourceHelper.getIdId("listView1"));
		await("the saved accounts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		tap("well_come_bt_clear_layout");
		assertTrue("the list open", list.isShown());

		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		String token = awaitToken();
		assertEquals(moboId, accountOf(token).getString("mobo_id"));
		assertEquals("@" + moboId, received("user/register_quickly").param("phone"));
	}

	@Test
	public void aSavedAccountPickedBeforeThePolicyGivesWayToANumberTypedAfterIt() throws Exception {
		showLogin();
		View first = RunningGame.find("well_come_ed_phone");
		signInElsewhere("0912000044", "84", deviceId());
		server("logout", "access_token", lastToken);
		Robgrave.showLogin(LOGIN, LOGOUT, BACK);
		View phone = await("the login screen again", () -> {
			View shown = RunningGame.find("well_come_ed_phone");
			return shown != first ? shown : null;
		});
		ListView list = (ListView) phone.getRootView()
				.findViewById(ResourceHelper.getIdId("listView1"));
		await("the saved accounts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		tap("well_come_bt_clear_layout");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// the policy is not accepted yet: the pick asks for it, and the user accepts in that dialog
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		tap("btnMoboDialog1");

		type("well_come_ed_phone", "0912000045");
		tap("well_come_bt_next");

		assertEquals("0912000045", accountOf(awaitToken()).getString("phone"));
		assertEquals("0912000045", received("user/register_quickly").param("phone"));
	}

	@Test
	public void aLiveSessionOfThisDeviceSignsTheGameInByItself() throws Exception {
		showLogin();
		// signed in on this device elsewhere (another of the maker's games)
		String token = signInElsewhere("0912000043", "84", deviceId());

		Robgrave.showLogin(LOGIN, LOGOUT, BACK);

		assertEquals(token, awaitToken());
	}

	@Test
	public void aNumberHeldInTwoCountriesAsksWhichAccountIsMeant() throws Exception {
		signInElsewhere("0912000042", "84", "another-device");
		String usId = accountOf(signInElsewhere("1912000042", "1", "another-device")).getString("mobo_id");
		showLogin();
		type("well_come_ed_phone", "0912000042");
		tap("mobo_login_ll_policy_checker");
		tap("well_come_bt_next");

		ListView list = await("the accounts of that number", () -> (ListView) RunningGame.find("multi_account_list_country"));
		String shown = RunningGame.shownText();
		assertTrue(shown, shown.contains("(+84)") && shown.contains("(+1)"));
		int us = ((TextView) list.getAdapter().getView(0, null, list).findViewById(ResourceHelper.getIdId("tv_select_country_code")))
				.getText().toString().equals("(+1)") ? 0 : 1;
		list.performItemClick(list.getAdapter().getView(us, null, list), us, us);

		String token = awaitToken();
		assertEquals(usId, accountOf(token).getString("mobo_id"));
	}

	@Test
	public void theChosenCountrysPrefixGoesWithThePhone() throws Exception {
		showLogin();
		tap("layout_select_country_code");
		ListView list = await("the countries", () -> {
			ListView countries = (ListView) RunningGame.find("listview_country");
			return countries != null && countries.getAdapter() != null ? countries : null;
		});
		int us = 0;
		while (!"us".equals(((ModelCountryCode) list.getAdapter().getItem(us)).getCountry())) {
			us++;
		}
		list.performItemClick(list.getAdapter().getView(us, null, list), us, us);

		await("the login screen again", () -> RunningGame.find("tv_select_country_code") != null);
		assertEquals("(+1)", ((TextView) RunningGame.find("tv_select_country_code")).getText().toString());
		type("well_come_ed_phone", "0912000005");
		tap("mobo_login_ll_policy_checker");
		tap("well_come_bt_next");

		awaitToken();
		assertEquals("1", received("user/register_quickly").param("prefix"));
	}

	@Test
	public void logoutEndsTheSessionAndTellsTheGame() throws Exception {
		showLogin();
		type("well_come_ed_phone", "0912000006");
		tap("mobo_login_ll_policy_checker");
		tap("well_come_bt_next");
		String token = awaitToken();

		Robgrave.doLogout();

		await("the game's logout call", () -> luaValue(LOGOUT) != null);
		assertEquals("logout", luaValue(LOGOUT));
		assertEquals(token, received("user/logout").param("access_token"));
		assertEquals("", UserSession.getInstance().getAccessToken());
		assertEquals("the server ended the session", "500101", new JSONObject(server("info", "access_token", token)).getString("code"));
		await("the login screen", () -> RunningGame.find("well_come_ed_phone") != null);
	}

	@Test
	public void badInputIsStoppedAndAKnownPhoneSignsInWithItsPassword() throws Exception {
		withPassword("0912000007", "secret77");
		showLogin();
		tap("well_come_bt_next");
		await("the policy question", () -> RunningGame.shownText().contains(string("mobo_policy_checking_required")));
		tap("btnMoboDialog1");

		tap("well_come_bt_next");
		await("the empty phone notice", () -> RunningGame.shownText().contains(string("LayerInputPhone_dialog_input_phone")));
		tap("btn_yes");

		type("well_come_ed_phone", "0912000007");
		tap("well_come_bt_next");
		await("the password screen", () -> RunningGame.find("well_come_forget") != null);
		type("well_come_ed_phone", "wrong-one");
		tap("well_come_bt_next");
		await("the server's message", () -> RunningGame.shownText().contains("The password is wrong."));
		assertNull(luaValue(LOGIN));

		tap("btn_yes");
		type("well_come_ed_phone", "secret77");
		tap("well_come_bt_next");
		assertEquals("0912000007", accountOf(awaitToken()).getString("phone"));
	}

	@Test
	public void aSignInOnAnotherDeviceStopsTheChatAndTheMeButtonOffersThisDevicesAccounts() throws Exception {
		withPassword("0912000008", "secret88");
		showLogin();
		type("well_come_ed_phone", "0912000008");
		tap("mobo_login_ll_policy_checker");
		tap("well_come_bt_next");
		await("the password screen", () -> RunningGame.find("well_come_forget") != null);
		type("well_come_ed_phone", "secret88");
		tap("well_come_bt_next");
		String moboId = accountOf(awaitToken()).getString("mobo_id");

		// while the welcome banner is up, the same account signs in on another device
		server("login", "phone", "0912000008", "password", "secret88", "device_id", "another-device");
		RunningGame.endWelcome();
		MeScreens.await("the chat's user info",
				() -> StandInServer.received().stream().anyMatch(r -> "U_GET_USER_INFO".equals(r.param("command"))));
		MeScreens.openMeMenu();
		MeScreens.await("the notice", () -> RunningGame.shownText().contains(string("menu_chat_not_login")));
		MeScreens.tap("btn_yes");

		ListView list = await("this device's accounts", () -> RunningGame.find(vn.lanbevan.mobo.view.AccountSelectView.class))
				.findViewById(ResourceHelper.getIdId("listView1"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("the game is told", "logout", luaValue(LOGOUT));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		await("the welcome banner", () -> RunningGame.find("welcome_text_username") != null);
		assertEquals(moboId, accountOf(UserSession.getInstance().getAccessToken()).getString("mobo_id"));
	}

	// ---- the game and the screens

	private static void showLogin() {
		RunningGame.start();
		Cocos2dxLuaJavaBridge.clearCalls();
		Robgrave.showLogin(LOGIN, LOGOUT, BACK);
		await("the login screen", () -> RunningGame.find("well_come_ed_phone") != null);
	}

	private static void type(String id, String text) {
		((EditText) RunningGame.find(id)).setText(text);
	}

	private static void tap(String id) {
		RunningGame.tap(id);
	}

	private static String awaitToken() {
		return await("the token", () -> luaValue(LOGIN));
	}

	private static String luaValue(int function) {
		for (Cocos2dxLuaJavaBridge.Call call : Cocos2dxLuaJavaBridge.calls()) {
			if (call.functionId == function) {
				return call.value;
			}
		}
		return null;
	}

	private static String string(String name) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId(name));
	}

	private static void await(String what, BooleanSupplier condition) {
		await(what, () -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	/** Lets the game run, its clock too (the sandbox's stands still otherwise), until there is a value. */
	private static <T> T await(String what, java.util.function.Supplier<T> value) {
		for (int waited = 0; waited < 30000; waited += 20) {
			T result = value.get();
			if (result != null) {
				return result;
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what + "; shown:\n" + RunningGame.shownText());
	}

	// ---- the stand-in account server, as other devices and the test see it

	private static String lastToken;

	private static StandInServer.Request received(String key) {
		StandInServer.Request last = null;
		for (StandInServer.Request request : StandInServer.received()) {
			if (key.equals(request.key()) || key.equals(request.path)) {
				last = request;
			}
		}
		return last;
	}

	private static String deviceId() {
		return MoboApi.getInstance().getParams().getString("device_id");
	}

	/** Signs the number in with the server as a quick login on that device does; its token. */
	private static String signInElsewhere(String phone, String prefix, String device) throws Exception {
		lastToken = new JSONObject(server("register_quickly", "phone", phone, "prefix", prefix, "device_id", device))
				.getJSONObject("data").getString("access_token");
		return lastToken;
	}

	/** An account that has set a password (through the forgotten-password codes). */
	private static void withPassword(String phone, String password) throws Exception {
		StandInServer.start();
		signInElsewhere(phone, "84", "another-device");
		server("send_code_forget", "phone", phone);
		String pin = AccountRoutes.lastSms(phone).replaceAll("[^0-9]", "");
		server("forgot_password", "phone", phone, "pin", pin, "new_password", password);
	}

	private static JSONObject accountOf(String token) throws IOException, JSONException {
		JSONObject reply = new JSONObject(server("info", "access_token", token));
		assertEquals("a live session: " + reply, "500102", reply.getString("code"));
		return reply.getJSONObject("data");
	}

	private static String server(String func, String... params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.BASE + "/graph?control=user&func=" + func)
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			reply.write(buffer, 0, n);
		}
		in.close();
		return new String(reply.toByteArray(), StandardCharsets.UTF_8);
	}
}
