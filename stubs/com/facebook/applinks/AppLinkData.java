package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;

/**
 * Plain stand-in of Facebook's deferred app links. Not Facebook: the stand-in knows of no ad that
 * led to this install, so the answer, given on a background thread as the real one's, is that there
 * is no deferred link (null).
 */
public final class AppLinkData {

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private final Bundle argumentBundle;

	private AppLinkData(Bundle argumentBundle) {
		this.argumentBundle = argumentBundle;
	}

	public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.onDeferredAppLinkDataFetched(null);
			}
		}).start();
	}

	public Bundle getArgumentBundle() {
		return argumentBundle;
	}
}
