/*
 * Handles the Play Store install-referrer broadcast. The intent is first forwarded to three other
 * receivers, each guarded so a failure does not stop the rest. The referrer extra is then
 * URL-decoded, reported whole, and split into key/value pairs. Only utm_source and utm_medium are
 * kept, in shared preferences, and utm_source also updates the SDK channel.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import java.net.URLDecoder;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.MoboApi;

public class ReferrerReceiver extends BroadcastReceiver {

	/**
	 * Name of the private preferences file; the utm values are saved in it under their own key
	 * names.
	 */
	public final static String INSTALL_PREFERENCE = "MESDK_InstallPrefrences";
	public final static String utm_source_key = "utm_source";
	public final static String utm_medium_key = "utm_medium";
	String url = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The action is compared exactly, so every other broadcast delivered here is ignored.
		if (intent.getAction().compareTo(
				"com.android.vending.INSTALL_REFERRER") == 0) {
			Log.d("ReferrerReceiver", "onReceive");
			// AppsFlyer / campaign tracking
			try {
				new AppsFlyerLib().onReceive(context, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// These two calls share one try, so if the first throws, the second receiver never
			// sees the intent.
			try {
				new CampaignTrackingReceiver().onReceive(context, intent);
				
				new lib.sdk.tk.ReferrerReceiver().onReceive(context, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (intent.hasExtra("referrer")) {
					// The whole referrer is decoded once here, and each key and value is decoded
					// again below; for example "utm_source%3Dads%26utm_medium%3Dcpc" becomes
					// "utm_source=ads&utm_medium=cpc".
					String result = URLDecoder.decode(
							intent.getStringExtra("referrer"), "UTF-8");
					Log.w("ReferrerReceiver", "" + result);
					MoboApi.getInstance().reportGoogleChannel(result, null);
					// split the referrer into key/value pairs
					String[] refArr = result.split("&");
					for (String string : refArr) {
						// "a=b=c" gives three parts and only the first two are used; "x=" yields
						// one part because trailing empty strings are dropped, so it is skipped.
						String[] ref = string.split("=");
						if (ref != null && ref.length >= 2) {
							final String refKey = URLDecoder.decode(ref[0], "UTF-8");
							final String refValue = URLDecoder.decode(ref[1], "UTF-8");
							Log.d("ReferrerReceiver", refKey + " = " + refValue);
							if (utm_source_key.equals(refKey)) {
								SharedPreferences pref = context.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
								// commit writes synchronously, and a later pair with the same key
								// overwrites the earlier value.
								pref.edit().putString(utm_source_key, refValue).commit();
								// Only the source updates the channel, and the full decoded
								// referrer goes with it.
								MoboSDK.getInstance().updateChannel(refValue, result);
							} else if (utm_medium_key.equals(refKey)) {
								SharedPreferences pref = context.getSharedPreferences(INSTALL_PREFERENCE, Context.MODE_PRIVATE);
								pref.edit().putString(utm_medium_key, refValue).commit();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
