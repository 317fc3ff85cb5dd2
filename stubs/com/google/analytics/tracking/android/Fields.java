package com.google.analytics.tracking.android;

/** Plain stand-in of Google Analytics v3's hit field names. */
public final class Fields {

	private Fields() {
	}

	/** The hit parameter of custom dimension {@code index}, "&cd" and the index, as in Analytics' protocol. */
	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
