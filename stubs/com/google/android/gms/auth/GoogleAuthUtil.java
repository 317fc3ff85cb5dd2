package com.google.android.gms.auth;

import android.content.Context;

import standin.SignInAccounts;

/**
 * Plain stand-in of Google Play services' token source. Not Google: the token of the Google account
 * on the device is the one that standin.SignInAccounts gives; any other account name is unknown.
 * Nothing goes to the network.
 */
public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		SignInAccounts.Google account = SignInAccounts.google();
		if (account == null || !account.accountName.equals(accountName)) {
			throw new GoogleAuthException("BadUsername");
		}
		return account.token;
	}

	/** The setting's token is the account's one token, so there is no cached token to drop. */
	public static void invalidateToken(Context context, String token) {
	}
}
