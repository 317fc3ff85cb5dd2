package com.facebook;

/** Plain stand-in of the Facebook SDK's outcome callback. */
public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
