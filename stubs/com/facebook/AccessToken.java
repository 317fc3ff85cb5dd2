package com.facebook;

/** Plain stand-in of a Facebook access token. */
public final class AccessToken {

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
