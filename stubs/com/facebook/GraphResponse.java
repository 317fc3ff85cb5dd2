package com.facebook;

/** Plain stand-in of a Facebook Graph API reply: its error, or null when the request succeeded. */
public final class GraphResponse {

	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}
}
