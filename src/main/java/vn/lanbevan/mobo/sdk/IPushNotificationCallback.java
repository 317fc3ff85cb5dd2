package vn.lanbevan.mobo.sdk;

/**
 * Result of the push registration: onOK gets the registration id (GCMIntentService.onRegistered).
 */
public interface IPushNotificationCallback {
	void onOK(String regId);

	void onFail(Object o);
}
