package vn.lanbevan.sdk.lib;

/**
 * Notice from a module (payment, event) to the host SDK: the module's name, a code and its text.
 */
public interface OnSdkNotify {
	void onSdkNotify(String module, int code, String message);
}
