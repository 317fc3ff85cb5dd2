package com.quatelor.sixworld.mi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.server.StandInServer;
import vn.lanbevan.mobo.util.MenuBackgroundView;
import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * Runs the program as Android would under Robolectric: the stand-in servers on this machine, then
 * Robgrave created, started, resumed and made visible. Helpers to wait for its work and to reach the
 * views of every window it shows (the activity, its dialogs and overlays).
 */
public final class RunningGame {

	private RunningGame() {
	}

	public static Robgrave start() {
		StandInServer.start();
		ActivityController<Robgrave> controller = Robolectric.buildActivity(Robgrave.class);
		controller.create().start().resume().visible();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		// Counted in steps: the clock of this (instrumented) package does not move by itself.
		long steps = millis / 20;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (steps-- <= 0) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The root views of every window now shown, oldest first. */
	public static List<View> windows() {
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		List<View> roots = new ArrayList<View>();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (root != null && root.isShown()) {
				roots.add(root);
			}
		}
		return roots;
	}

	/** The shown view with this id name in the newest window that has one, or null. */
	public static View find(String idName) {
		int id = ResourceHelper.getIdId(idName);
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}

	/** The first shown view of this type in the newest window that has one, or null. */
	public static <T> T find(Class<T> type) {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			T found = find(roots.get(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T find(View view, Class<T> type) {
		if (!view.isShown()) {
			return null;
		}
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A user's tap on the view with this id name: a while after the last tap, as the screens drop taps
	 * within half a second.
	 */
	public static void tap(String idName) {
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		find(idName).performClick();
	}

	/**
	 * Ends the shown welcome banner as a device does: its closing animation, which Android draws on the
	 * banner's surface and Robolectric (no display) leaves out, is drawn here frame by frame, 20 ms apart,
	 * until the banner has gone.
	 */
	public static void endWelcome() {
		MenuBackgroundView banner = find(MenuBackgroundView.class);
		if (banner == null) {
			return;
		}
		((ShadowSurfaceView) Shadow.extract(banner)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.TRANSLUCENT,
				300, 60);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888));
		for (int frame = 0; banner.isShown(); frame++) {
			if (frame > 1500) {
				throw new AssertionError("the welcome banner stayed");
			}
			banner.draw(canvas);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Every text shown in any window, for checks on what a screen says. */
	public static String shownText() {
		StringBuilder out = new StringBuilder();
		for (View root : windows()) {
			collectText(root, out);
		}
		return out.toString();
	}

	private static void collectText(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), out);
			}
		}
	}

	/** Writes a PNG of every shown window, drawn over each other in order. */
	public static void screenshot(Robgrave game, String path) throws IOException {
		View decor = game.getWindow().getDecorView();
		int width = Math.max(decor.getWidth(), 1);
		int height = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows()) {
			root.draw(canvas);
		}
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

}
