package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Plain stand-in of Google Analytics v3's EasyTracker. Not Google Analytics: hits are logged, not sent. */
public final class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "screen start: " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "screen stop: " + activity.getClass().getName());
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "hit: " + params);
	}
}
