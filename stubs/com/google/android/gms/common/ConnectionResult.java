package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import standin.ActivityResults;
import standin.SignInAccounts;

/**
 * Plain stand-in of a Google Play services connection outcome. SIGN_IN_REQUIRED has a resolution:
 * the stand-in's account picker, which chooses for this app the Google account that
 * standin.SignInAccounts gives and answers RESULT_OK, or answers RESULT_CANCELED when none is given.
 * As with the real picker, the answer comes through the activity's onActivityResult.
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution()) {
			throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
		}
		SignInAccounts.Google account = SignInAccounts.google();
		if (account == null) {
			ActivityResults.post(activity, requestCode, Activity.RESULT_CANCELED, null);
		} else {
			GoogleApiClient.setDefaultAccount(account.accountName);
			ActivityResults.post(activity, requestCode, Activity.RESULT_OK,
					new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.accountName));
		}
	}
}
