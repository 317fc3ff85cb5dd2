package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Plain stand-in of Google Play services' advertising id. Not Play services: the device's id is a
 * random UUID made on the first call and kept in this app's preferences.
 */
public final class AdvertisingIdClient {

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	private AdvertisingIdClient() {
	}

	public static synchronized Info getAdvertisingIdInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.ads.identifier",
				Context.MODE_PRIVATE);
		String id = preferences.getString("advertising_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("advertising_id", id).commit();
		}
		return new Info(id);
	}
}
