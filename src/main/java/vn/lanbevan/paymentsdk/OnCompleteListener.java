package vn.lanbevan.paymentsdk;

import android.os.Bundle;

/**
 * Result of an HTTP request made by Utilities: a bundle with the reply's "message", or the error.
 */
public interface OnCompleteListener {
	void onComplete(Bundle values, Exception error);
}
