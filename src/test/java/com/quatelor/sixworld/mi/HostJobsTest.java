package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.quatelor.sixworld.VideoView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;


import lib.sdk.tk.TrackingRequestTask;
import standin.server.StandInServer;
import standin.server.TrackingRoutes;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.sdk.GCMIntentService;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.showlogwindown.ShowLogService;
import vn.lanbevan.mobo.util.PhoneInformation;

/** The host's other jobs, from the running program: video, back key, game helpers, push, referrer, tracking, log window. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {

	private Robgrave game;
	private Application app;
	private int from;

	@Before
	public void setUp() {
		TrackingRoutes.registerApp("sixworld", "standin-pixel-key");
		from = StandInServer.received().size();
		game = RunningGame.start();
		app = RuntimeEnvironment.getApplication();
		Cocos2dxLuaJavaBridge.clearCalls();
	}

	@Test
	public void videoShowsOverTheGameUntilItEndsIsSkippedOrTheGameResumes() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

		Robgrave.playMp4("intro.mp4", 41);
		VideoView video = videoView();
		assertNotNull("the skip button over the video", RunningGame.find("skipbutton"));
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(video.getHolder());
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("[41(ok)]", Cocos2dxLuaJavaBridge.calls().toString());
		assertNull(RunningGame.find("skipbutton"));
		assertNull(videoView());

		Robgrave.playMp4("intro.mp4", 42);
		RunningGame.find("skipbutton").performClick();
		assertNull(RunningGame.find("skipbutton"));
		assertNull(videoView());

		Robgrave.playMp4("intro.mp4", 43);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
		assertNull(RunningGame.find("skipbutton"));
		assertEquals("[41(ok), 42(ok), 43(ok)]", Cocos2dxLuaJavaBridge.calls().toString());
	}

	@Test
	public void backKeyReachesTheGameOncePerPress() {
		Robgrave.showLogin(1, 2, 3);
		View decor = game.getWindow().getDecorView();
		for (int press = 0; press < 2; press++) {
			decor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
			decor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
			decor.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		}
		assertEquals("[3(ok), 3(ok)]", Cocos2dxLuaJavaBridge.calls().toString());
		assertFalse(game.isFinishing());
	}

	@Test
	public void gameHelpersAnswerTheGame() throws Exception {
		JSONObject params = new JSONObject(Robgrave.getGameParam());
		assertEquals("107", params.getString("channel"));
		assertEquals(10007, params.getInt("appId"));
		assertEquals("127.0.0.1", params.getString("serverPay"));

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", Robgrave.getUUID());

		assertTrue(Robgrave.isValidNickName("Nguyễn Văn An"));
		assertFalse("too short", Robgrave.isValidNickName("An"));
		assertFalse("space at the end", Robgrave.isValidNickName("Dũng "));
		assertFalse("not Latin", Robgrave.isValidNickName("玩家一号"));

		Robgrave.quitGame();
		assertTrue(game.isFinishing());
	}

	@Test
	public void pushRegistrationAndMessagesPostTheirNotifications() throws Exception {
		Robgrave.showLogin(1, 2, 3);
		Robgrave.sendRoleInfo("{\"roleId\":\"7\",\"roleName\":\"An\",\"serverId\":\"1\"}");
		Intent registration = awaitStartedService(i -> "com.google.android.c2dm.intent.REGISTRATION".equals(i.getAction()));
		String regId = registration.getStringExtra("registration_id");
		deliver(registration);
		await("the id handed on", () -> regId.equals(PhoneInformation.getInstance().getCustomId()));
		await("the device token stored", () -> posted("user/device_token", r -> regId.equals(r.param("device_token"))));

		HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		pictures.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			OutputStream out = exchange.getResponseBody();
			out.write(png.toByteArray());
			out.close();
		});
		pictures.start();
		String picture = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/news.png";
		try {
			Notification open = push("1", "New season", "[\"x\",\"" + picture + "\"]");
			assertEquals("New season", open.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(app.getPackageName(), shadowOf(open.contentIntent).getSavedIntent().getPackage());
			assertNotNull("the big picture", open.extras.get(Notification.EXTRA_PICTURE));

			Notification store = push("2", "Try our new game", "[\"x\",\"com.example.other\",\"mobo\"]");
			assertEquals("market://details?id=com.example.other", shadowOf(store.contentIntent).getSavedIntent().getDataString());
			assertNull(store.extras.get(Notification.EXTRA_PICTURE));

			Notification web = push("3", "Read the news", "[\"x\",\"https://news.example/1\"]");
			assertEquals("https://news.example/1", shadowOf(web.contentIntent).getSavedIntent().getDataString());
		} finally {
			pictures.stop(0);
		}
	}

	@Test
	public void installReferrerIsStoredAndReachesTrackingAndTheServer() throws Exception {
		Robgrave.showLogin(1, 2, 3);
		await("the login screen", () -> RunningGame.find("well_come_ed_phone") != null);
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source%3Dfacebook%26utm_medium%3Dcpc");
		app.sendBroadcast(referrer);

		await("the referrer reported", () -> posted("init/referrer", r -> "utm_source=facebook&utm_medium=cpc".equals(r.param("referrer"))));
		await("the channel step tracked", () -> posted("init/track", r -> "4".equals(r.param("step"))));
		await("the pixel receiver told", () -> posted("/receiver/", r -> r.param("data").contains("utm_source%3Dfacebook")));
		SharedPreferences install = app.getSharedPreferences("MESDK_InstallPrefrences", Context.MODE_PRIVATE);
		assertEquals("facebook", install.getString("utm_source", null));
		assertEquals("cpc", install.getString("utm_medium", null));
		assertEquals("facebook", RequestInfo.getInstance().getChannel());
	}

	@Test
	public void pixelTrackingReportsInstallOpenAndInAppEvents() throws Exception {
		await("the install", () -> signedPost("/receiver/"));
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		await("the open", () -> signedPost("/activity/"));
		MoboSDK.getInstance().trackEvent("level_up", Collections.<String, Object>singletonMap("level", 5));
		await("the in-app event", () -> signedPost("/inappEvent/"));
	}

	@Test
	public void logWindowShowsItsLinesClearsAndCloses() throws Exception {
		Robgrave.showLogin(1, 2, 3);
		await("the login screen", () -> RunningGame.find("well_come_ed_phone") != null);
		RunningGame.find("mobo_login_ll_policy_checker").performClick();
		((EditText) RunningGame.find("well_come_ed_phone")).setText("123456789101112");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		RunningGame.find("well_come_bt_next").performClick();
		Intent show = awaitStartedService(i -> ShowLogService.class.getName().equals(i.getComponent().getClassName()));
		ServiceController<ShowLogService> service = Robolectric.buildService(ShowLogService.class, show).create().startCommand(0, 1);

		LogWindowManager.getInstance().sendLogMessage("domain lookup done");
		ShadowLooper.idleMainLooper();
		assertTrue(RunningGame.shownText().contains("***  domain lookup done"));
		WindowManager.LayoutParams window = (WindowManager.LayoutParams) RunningGame.find("btn_show_log_close").getRootView().getLayoutParams();
		assertEquals("a window type an app may add from Android 8", WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window.type);

		RunningGame.find("btn_show_log_clear").performClick();
		assertFalse(RunningGame.shownText().contains("domain lookup done"));

		RunningGame.find("btn_show_log_close").performClick();
		Intent stop = shadowOf(app).getNextStoppedService();
		assertEquals(ShowLogService.class.getName(), stop.getComponent().getClassName());
		service.destroy();
		ShadowLooper.idleMainLooper();
		assertNull(RunningGame.find("btn_show_log_close"));
	}

	private VideoView videoView() {
		return RunningGame.find(VideoView.class);
	}

	/**
	 * Runs the main looper until the condition holds, for about 20 s of real time. (RunningGame.waitFor
	 * reads the clock, which Robolectric stops in this instrumented package, so it never times out here.)
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The next intent the app started a service with that matches. */
	private Intent awaitStartedService(Predicate<Intent> matches) throws InterruptedException {
		List<Intent> started = new ArrayList<Intent>();
		await("a started service", () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (matches.test(next)) {
					started.add(next);
					return true;
				}
			}
			return false;
		});
		return started.get(0);
	}

	/** Hands an intent to GCMIntentService as the push service does. */
	private static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private Notification push(String type, String message, String data) throws InterruptedException {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName());
		intent.putExtra("message", message).putExtra("type", type).putExtra("data", data);
		deliver(intent);
		await("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertNotNull("posted on a channel of the app", manager.getNotificationChannel(notification.getChannelId()));
		return notification;
	}

	/** Whether this test's run of the game posted a request of the key that matches. */
	private boolean posted(String key, Predicate<StandInServer.Request> matches) {
		List<StandInServer.Request> received = StandInServer.received();
		for (StandInServer.Request request : received.subList(from, received.size())) {
			if (key.equals(request.key()) && matches.test(request)) {
				return true;
			}
		}
		return false;
	}

	/** A post to the path from this app, signed with its key as the tracking server checks it. */
	private boolean signedPost(String path) {
		return posted(path, r -> "sixworld".equals(r.param("app")) && r.param("token").equals(
				TrackingRequestTask.md5("sixworld" + r.param("data") + r.param("requestTime") + "standin-pixel-key")));
	}
}
