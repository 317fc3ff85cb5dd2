package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in of the Facebook SDK's entry point. Not Facebook: the stand-in needs no set-up and
 * nothing goes to the network; sign-in answers from standin.SignInAccounts.
 */
public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		Log.i("FacebookSdk", "stand-in ready for " + context.getPackageName());
	}
}
