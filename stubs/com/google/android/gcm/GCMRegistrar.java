package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

/**
 * Plain stand-in of GCM's client registrar. Not GCM: register() has the stand-in push service issue
 * a new registration id and hand it, as GCM's REGISTRATION intent, to the app's GCMBaseIntentService
 * (the one its manifest declares), which keeps it for getRegistrationId. Nothing goes to the network.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stand-in is this device's push service, so the device can always take pushes. */
	public static void checkDevice(Context context) {
	}

	/** Throws IllegalStateException when the manifest declares no GCMBaseIntentService. */
	public static void checkManifest(Context context) {
		intentServiceClassName(context);
	}

	/** The id kept from the last registration, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent registration = new Intent(ACTION_REGISTRATION)
				.setClassName(context, intentServiceClassName(context))
				.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(registration);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String intentServiceClassName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					try {
						if (GCMBaseIntentService.class.isAssignableFrom(
								Class.forName(service.name, false, context.getClassLoader()))) {
							return service.name;
						}
					} catch (ClassNotFoundException e) {
						// not one of this app's classes
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// falls through to the error below
		}
		throw new IllegalStateException("No GCMBaseIntentService declared in the manifest");
	}
}
