package vn.lanbevan.sdk.lib;

/**
 * Answer of an asynchronous call: its result, or the reason it failed.
 */
public interface ResultListener<T> {
	void onSuccess(T result);

	void onFail(String message);
}
