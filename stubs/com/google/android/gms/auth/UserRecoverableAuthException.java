package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Plain stand-in of the sign-in error that the user can resolve on the screen that getIntent opens.
 * The stand-in's accounts never need that, so GoogleAuthUtil does not throw it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
