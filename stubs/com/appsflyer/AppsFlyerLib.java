package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * Plain stand-in of AppsFlyer's tracking library (its old static API). Not AppsFlyer: launches,
 * in-app events and install referrers are logged, not sent; without a developer key nothing is
 * tracked.
 */
public class AppsFlyerLib extends BroadcastReceiver {

	private static final String TAG = "AppsFlyer";
	private static String devKey;

	public static void setAppsFlyerKey(String key) {
		devKey = key;
	}

	public static void sendTracking(Context context) {
		if (devKey == null) {
			Log.w(TAG, "no developer key: launch not tracked");
			return;
		}
		Log.i(TAG, "launch of " + context.getPackageName());
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		if (devKey == null) {
			Log.w(TAG, "no developer key: event " + eventName + " not tracked");
			return;
		}
		Log.i(TAG, "event " + eventName + ": " + eventValues);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "install referrer: " + intent.getStringExtra("referrer"));
	}
}
