package com.google.android.gms.auth;

/** Plain stand-in of Google Play services' sign-in error. */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
