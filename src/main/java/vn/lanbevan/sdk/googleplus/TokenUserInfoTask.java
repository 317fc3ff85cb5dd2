package vn.lanbevan.sdk.googleplus;

import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * Abstraction class that encapsulates the api failure handling for components
 * that rely on the base BaseUserInfoTask implementation.
 */
public class TokenUserInfoTask extends BaseUserInfoTask {
	/**
	 * USER_INFO_URL_PREFIX is the prefix value used to obtain the url for
	 * targeting a simple call to googles api to obtain the profile information
	 * associated with an account.
	 */
	private static final String USER_INFO_URL_PREFIX = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";

	/**
	 * OAUTH_SCOPE is the scope used to authenticate this application. It is
	 * intended to request that the user signing in via this application be
	 * allowed to view information under the scope of their profile.
	 */
	private static final String OAUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/** Default constructor. */
	public TokenUserInfoTask(Activity activity, String accountName, LoginListener listener) {
		super(activity, accountName, activity.getString(ResourceHelper.getStringId("google_userinfo_url")), OAUTH_SCOPE, listener);
	}

	/**
	 * Returns null when no token is obtained. A user-recoverable error opens the approval screen
	 * with request code 0, and SdkConnectionHelper.onActivityResult retries login from there. No
	 * error message is recorded for that path. Other auth errors record a message, and IO errors
	 * propagate to doInBackground.
	 */
	@Override
	protected String getAuthToken() throws IOException {
		try {
			return GoogleAuthUtil.getToken(mActivity, accountName, scope);
		} catch (UserRecoverableAuthException userRecoverableException) {
			// The account is not authorized to access the user's profile yet;
			// starting the authorization flow shows the approval page.
			mActivity.startActivityForResult(userRecoverableException.getIntent(), 0);
		} catch (GoogleAuthException fatalException) {
			// Some other failure occurred; record the error message.
			setErrorMessage("GoogleAuthException: " + fatalException.getMessage(), fatalException);
		}
		return null;
	}
}
