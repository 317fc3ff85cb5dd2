package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;
import vn.lanbevan.mobo.sdk.GCMIntentService;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.view.GoogleInappActivity;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/** Payment, the event tab and the role info, from the running game after a quick login. */
@RunWith(RobolectricTestRunner.class)
public class PayEventRoleTest {

	private static final int LOGIN = 31, PAY = 32;

	private Robgrave game;
	private String token;

	@Test
	public void payOpensTheListedMethodsACardReachesTheCoinsAndClosingHandsBack() throws Exception {
		logIn("0912300001");
		Robgrave.pay("{\"item\":\"coins\"}", PAY);
		RunningGame.waitFor("the payment list", () -> RunningGame.find("lvContent") != null, 30000);

		JSONArray listed = get(StandInServer.BASE + "/payment/v2?control=payment&func=payment_list&access_token=" + token)
				.getJSONObject("data").getJSONArray("items");
		ListView list = (ListView) RunningGame.find("lvContent");
		assertEquals(listed.length(), list.getAdapter().getCount() - list.getHeaderViewsCount());
		for (int i = 0; i < listed.length(); i++) {
			assertEquals(listed.getJSONObject(i).getString("title"), title(list, i));
		}

		clickRow(indexOf(listed, "card"));
		clickRow(0);
		((EditText) RunningGame.find("editCodePin")).setText("1234567890123");
		RunningGame.find("btnCardAccept").performClick();
		assertEquals(text("paymentsdk_dialog_vuilongnhapdayduthongtin"), dialogMessage());
		((EditText) RunningGame.find("editSeri")).setText("123456789012");
		RunningGame.find("btnCardAccept").performClick();
		ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getIdId("btn_yes")).performClick();
		RunningGame.waitFor("the coins panel", () -> RunningGame.find("llMyCoins") != null, 30000);
		assertEquals("100", ((TextView) RunningGame.find("tvMyCoins")).getText().toString());
		assertEquals(1, requests("payment/payment_card").size());

		RunningGame.find("flClose").performClick();
		ShadowLooper.idleMainLooper();
		assertNull(RunningGame.find("lvContent"));
		Robgrave.pay("{\"item\":\"coins\"}", PAY);
		RunningGame.waitFor("the payment list again", () -> RunningGame.find("lvContent") != null, 30000);
	}

	@Test
	public void theEventTabLoadsTheSignedPageWhoseCommandsRun() throws Exception {
		logIn("0912300002");
		// what the Me menu's event row does
		AppGuiManager.getInstance().showLoadingView(2);
		WebView web = (WebView) RunningGame.find("wb_webview");
		String link = shadowOf(web).getLastLoadedUrl();
		assertTrue(link, link.startsWith(StandInServer.BASE + "/service/?control=event&func=get_link&access_token=" + token));
		List<String> commands = new ArrayList<String>();
		Matcher href = Pattern.compile("href=\"(sixworldevent://[^\"]+)\"").matcher(read(link));
		while (href.find()) {
			commands.add(href.group(1));
		}
		assertEquals(4, commands.size());
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String command : commands) {
			assertTrue(command, client.shouldOverrideUrlLoading(web, command));
		}

		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(param(commands.get(0), "msg"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		String rules = param(commands.get(1), "url");
		assertTrue(RunningGame.find("bt_refresh") != null);
		assertEquals(rules, shadowOf((WebView) RunningGame.find("wb_webview")).getLastLoadedUrl());
		Intent browser = started(Intent.ACTION_VIEW, null);
		assertEquals(param(commands.get(2), "url"), browser.getDataString());
		Intent purchase = started(null, GoogleInappActivity.class.getName());
		assertEquals(param(commands.get(3), "code"), purchase.getStringExtra("code"));
		InAppBillingService.setPaid(false);
		Activity billing = Robolectric.buildActivity(GoogleInappActivity.class, purchase).setup().get();
		assertTrue(billing.isFinishing());
		assertTrue(requests("payment/payment_google").isEmpty());

		MoboSDK.getInstance().openWebView(rules, new ResultListener<String>() {
			@Override
			public void onSuccess(String result) {
			}

			@Override
			public void onFail(String message) {
			}
		});
		assertTrue(RunningGame.find("bt_home") != null);
		assertEquals(rules, shadowOf((WebView) RunningGame.find("wb_webview")).getLastLoadedUrl());
		RunningGame.find("header_close_imageview").performClick();
		ShadowLooper.idleMainLooper();
		assertNull(RunningGame.find("wb_webview"));
	}

	private final List<Intent> startedActivities = new ArrayList<Intent>();

	/** The activity that the game started with this action or for this class. */
	private Intent started(String action, String className) {
		Intent intent;
		while ((intent = shadowOf(game).getNextStartedActivity()) != null) {
			startedActivities.add(intent);
		}
		for (Intent each : startedActivities) {
			if (action != null ? action.equals(each.getAction())
					: each.getComponent() != null && className.equals(each.getComponent().getClassName())) {
				return each;
			}
		}
		throw new AssertionError("the game started no " + (action != null ? action : className));
	}

	@Test
	public void roleInfoReachesTheEventSdkTheDeviceTokenStoreAndTheChatApi() throws Exception {
		logIn("0912300003");
		Intent registration;
		while ((registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !GCMIntentService.class.getName().equals(registration.getComponent().getClassName())) {
		}
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		int before = StandInServer.received().size();

		String earlier = MTSDK.gameData;
		Robgrave.sendRoleInfo("{\"roleName\":\"Vo Danh\",\"serverId\":\"1\"}");
		assertEquals(earlier, MTSDK.gameData);
		Robgrave.sendRoleInfo("{\"roleId\":\"7001\",\"roleName\":\"Kiem Khach\",\"serverId\":\"1\"}");
		RunningGame.waitFor("the role info on the servers",
				() -> carrying("user/device_token", before, "7001") != null
						&& carrying("/api/sdk/game", before, "7001") != null, 30000);

		JSONObject role = new JSONObject(MTSDK.gameData);
		assertEquals("7001", role.getString("character_id"));
		assertEquals("Kiem Khach", role.getString("character_name"));
		assertEquals("1", role.getString("server_id"));
		StandInServer.Request stored = carrying("user/device_token", before, "7001");
		assertEquals(MTSDK.gameData, stored.param("game_info"));
		assertEquals(registration.getStringExtra("registration_id"), stored.param("device_token"));
		assertEquals(MTSDK.gameData, gameInfo(carrying("/api/sdk/game", before, "7001")));
		assertNull(carrying("user/device_token", before, "Vo Danh"));
		assertNull(carrying("/api/sdk/game", before, "Vo Danh"));
	}

	/** This session's request of the key, since the given place in the server's log, whose game info holds the text. */
	private StandInServer.Request carrying(String key, int from, String text) {
		for (StandInServer.Request request : requests(key, from)) {
			String info = gameInfo(request);
			if (info != null && info.contains(text)) {
				return request;
			}
		}
		return null;
	}

	/** The game info that a device-token store or a chat API upload (RC4 under the chat session key) carries. */
	private static String gameInfo(StandInServer.Request request) {
		if (request.param("game_info") != null) {
			return request.param("game_info");
		}
		try {
			String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(),
					URLDecoder.decode(request.param("data"), "UTF-8"));
			return "UPDATE_CHARACTER_INFO".equals(request.param("command")) ? new JSONObject(data).getString("info") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Quick login with a phone, up to the end of the welcome screen; when an earlier test of this
	 * process has left a session, the start-up takes that one up instead of showing the login screen.
	 */
	private void logIn(String phone) {
		Cocos2dxLuaJavaBridge.clearCalls();
		game = RunningGame.start();
		Robgrave.showLogin(LOGIN, 0, 0);
		RunningGame.waitFor("the login screen or the saved session",
				() -> RunningGame.find("well_come_ed_phone") != null || loginToken() != null, 30000);
		if (loginToken() == null) {
			RunningGame.find("mobo_login_ll_policy_checker").performClick();
			((EditText) RunningGame.find("well_come_ed_phone")).setText(phone);
			RunningGame.tap("well_come_bt_next");
			RunningGame.waitFor("the login", () -> loginToken() != null, 30000);
		}
		token = loginToken();
		// the welcome banner shows a while after the login
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		RunningGame.endWelcome();
	}

	private static String loginToken() {
		for (Cocos2dxLuaJavaBridge.Call call : Cocos2dxLuaJavaBridge.calls()) {
			if (call.functionId == LOGIN) {
				return call.value;
			}
		}
		return null;
	}

	private List<StandInServer.Request> requests(String key) {
		return requests(key, 0);
	}

	/** This session's requests of the key, from the given place in the server's log. */
	private List<StandInServer.Request> requests(String key, int from) {
		List<StandInServer.Request> all = StandInServer.received();
		List<StandInServer.Request> found = new ArrayList<StandInServer.Request>();
		for (StandInServer.Request request : all.subList(from, all.size())) {
			if (key.equals(request.key())
					&& (token.equals(request.param("access_token")) || token.equals(request.param("token")))) {
				found.add(request);
			}
		}
		return found;
	}

	private static int indexOf(JSONArray methods, String payType) throws Exception {
		for (int i = 0; i < methods.length(); i++) {
			if (payType.equals(methods.getJSONObject(i).getString("pay_type"))) {
				return i;
			}
		}
		throw new AssertionError("the stand-in lists no " + payType);
	}

	private static String title(ListView list, int index) {
		View row = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(ResourceHelper.getIdId("tvMoPayTitle"))).getText().toString();
	}

	private static void clickRow(int index) {
		ListView list = (ListView) RunningGame.find("lvContent");
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	private static String dialogMessage() {
		View message = ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getIdId("message"));
		return ((TextView) message).getText().toString();
	}

	private static String text(String name) {
		return RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId(name));
	}

	private static String param(String command, String name) throws Exception {
		for (String pair : command.substring(command.indexOf("://") + 3).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	private static JSONObject get(String url) throws Exception {
		return new JSONObject(read(url));
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return all.next();
		}
	}
}
