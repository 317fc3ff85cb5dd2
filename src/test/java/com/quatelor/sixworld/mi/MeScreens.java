package com.quatelor.sixworld.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import standin.server.AccountRoutes;
import standin.server.StandInServer;
import vn.lanbevan.mobo.util.MenuBackgroundView;
import vn.lanbevan.mobo.view.METouchService;

/**
 * What Android does that Robolectric leaves out, for the tests of the Me button and its screens: the
 * services that the program starts are run, time moves on while a test waits (so posted delays and the
 * double-tap guard behave as on a device), and the welcome banner's surface draws its frames. Plus the
 * login that these tests start from.
 */
final class MeScreens {

	/** The running game's activity controller, to pause and resume it as Android would. */
	static ActivityController<Robgrave> host;
	private static Application app;
	private static ServiceController<METouchService> touch;
	private static int startId;

	private MeScreens() {
	}

	/** The game started, shown the login screen, signed in with a new phone; the welcome banner over. */
	static Robgrave loggedIn(String phone) {
		StandInServer.start();
		host = Robolectric.buildActivity(Robgrave.class).create().start().resume().visible();
		Robgrave game = host.get();
		Robgrave.showLogin(1, 2, 3);
		await("the login screen", () -> RunningGame.find("well_come_ed_phone") != null);
		((EditText) RunningGame.find("well_come_ed_phone")).setText(phone);
		tap("mobo_login_ll_policy_checker");
		tap("well_come_bt_next");
		await("the welcome banner", () -> RunningGame.find(MenuBackgroundView.class) != null);
		RunningGame.endWelcome();
		return game;
	}

	/** Lets time pass (20 ms a step) and the program work until the condition holds; fails after 30 s. */
	static void await(String what, BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			runServices();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Lets this much time pass, on the program's clock and the real one alike (the Me button's service reads
	 * the real one, the looper's delays the program's).
	 */
	static void pass(int millis) {
		long end = System.nanoTime() + millis * 1000000L;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			runServices();
			if (System.nanoTime() >= end) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the shown view with this id name, as a finger would: a while after the last tap. */
	static void tap(String idName) {
		await(idName, () -> RunningGame.find(idName) != null);
		tap(RunningGame.find(idName));
	}

	static void tap(View view) {
		pass(600);
		view.performClick();
		runServices();
	}

	/** Drags the view with a finger from one screen point to another and lets go. */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long down = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, toY, 0));
		pass(100);
	}

	static void type(String idName, String text) {
		await(idName, () -> RunningGame.find(idName) != null);
		((EditText) RunningGame.find(idName)).setText(text);
	}

	/** Opens the Me button's menu, as a player would once the button has settled. */
	static void openMeMenu() {
		await("the Me button", () -> RunningGame.find("my_popup_me_button") != null);
		pass(5500);
		tap(RunningGame.find("my_popup_me_button").getRootView());
	}

	/** The game started and signed in as this device's guest; the welcome banner over. */
	static Robgrave loggedInAsGuest() {
		StandInServer.start();
		host = Robolectric.buildActivity(Robgrave.class).create().start().resume().visible();
		Robgrave.showLogin(1, 2, 3);
		tap("mobo_login_ll_policy_checker");
		tap("login_now");
		await("the welcome banner", () -> RunningGame.find(MenuBackgroundView.class) != null);
		RunningGame.endWelcome();
		return host.get();
	}

	/** On the activation screen: has the code sent, then enters it with this password. */
	static void activateWithTheSentCode(String phone, String password) {
		await("the activation screen", () -> RunningGame.find("well_come_ed_phone0") != null);
		tap("well_come_forget");
		await("the code", () -> AccountRoutes.lastSms(phone) != null);
		tap("btn_no");
		type("well_come_ed_phone0", AccountRoutes.lastSms(phone).replaceAll("[^0-9]", ""));
		type("well_come_ed_phone", password);
		tap("well_come_bt_next");
	}

	/** Opens the Me menu's game list, then its account tab. */
	static void openAccountTab() {
		openMeMenu();
		tap("popup_game_left");
		tap("tab_four");
		await("the account tab", () -> RunningGame.find("RelativeLayout3") != null);
	}

	/** The shown text view with exactly this text, in the newest window that has one, or null. */
	static TextView findText(String text) {
		java.util.List<View> roots = RunningGame.windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			TextView found = findText(roots.get(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static TextView findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the service commands that the program sent (startService/stopService), in order. */
	static void runServices() {
		Application now = RuntimeEnvironment.getApplication();
		if (now != app) {
			app = now;
			touch = null;
		}
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			if (!METouchService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (touch == null) {
				touch = Robolectric.buildService(METouchService.class, intent).create();
			}
			
			touch.withIntent(new Intent(intent)).startCommand(0, ++startId);
		}
		while ((intent = shadow.getNextStoppedService()) != null) {
			if (touch != null && METouchService.class.getName().equals(intent.getComponent().getClassName())) {
				touch.destroy();
				touch = null;
			}
		}
	}

}
