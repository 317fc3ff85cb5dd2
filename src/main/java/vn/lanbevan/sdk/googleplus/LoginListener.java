package vn.lanbevan.sdk.googleplus;

/**
 * Login outcome callback. onFail receives a message string or null.
 */
public interface LoginListener {
	public void onFail(Object error);

	public void onSucceed(Object object);
}
