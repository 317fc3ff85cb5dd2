package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in of the Facebook SDK's callback manager: keeps one callback per request code and
 * hands it the activity result that carries that code.
 */
public final class CallbackManagerImpl implements CallbackManager {

	/** Request codes of the SDK's screens; the default offset is 0xface, as in the real SDK. */
	public enum RequestCodeOffset {
		Login;

		public int toRequestCode() {
			return 0xface + ordinal();
		}
	}

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = callbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
