package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Plain stand-in of AdWords conversion tracking. Not AdWords: the conversion is logged, not sent. A
 * conversion that is not repeatable is reported once per install.
 */
public final class AdWordsConversionReporter {

	private AdWordsConversionReporter() {
	}

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		SharedPreferences reported = context.getSharedPreferences("google_conversion", Context.MODE_PRIVATE);
		String key = conversionId + "/" + label;
		if (!isRepeatable && reported.getBoolean(key, false)) {
			return;
		}
		reported.edit().putBoolean(key, true).commit();
		Log.i("AdWordsConversion", "conversion " + key + " value " + value);
	}
}
