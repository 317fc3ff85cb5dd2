package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/** Plain stand-in of Facebook app events. Not Facebook: the activation is logged, not sent. */
public final class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
		Log.i("AppEventsLogger", "app " + applicationId + " activated by " + context.getPackageName());
	}
}
