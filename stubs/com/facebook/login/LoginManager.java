package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

import standin.ActivityResults;
import standin.SignInAccounts;

/**
 * Plain stand-in of Facebook's login. Not Facebook: its login screen signs in the user that
 * standin.SignInAccounts gives, granting the permissions asked, or is cancelled when none is given.
 * As with the real screen, the outcome comes back through the activity's onActivityResult with the
 * Login request code, and the callback manager passes it to the registered callback.
 */
public final class LoginManager {

	private static final String EXTRA_TOKEN = "com.facebook.login.access_token";
	private static final LoginManager INSTANCE = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
		SignInAccounts.Facebook user = SignInAccounts.facebook();
		if (user == null) {
			ActivityResults.post(activity, requestCode, Activity.RESULT_CANCELED, null);
		} else {
			ActivityResults.post(activity, requestCode, Activity.RESULT_OK,
					new Intent().putExtra(EXTRA_TOKEN, user.token));
		}
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(
				CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK && data != null) {
							callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
						} else {
							callback.onCancel();
						}
						return true;
					}
				});
	}

	/** The stand-in keeps no signed-in state on the device, so there is nothing to drop. */
	public void logOut() {
	}
}
