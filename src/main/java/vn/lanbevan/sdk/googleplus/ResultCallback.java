package vn.lanbevan.sdk.googleplus;

/**
 * Completion callback. Logout always passes null as the object.
 */
public interface ResultCallback {
	public void onComplete(Object object);
}
