package com.google.android.gms.common.api;

/** Plain stand-in of an OAuth scope that a client asks for. */
public final class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
