package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SignInAccounts;

/**
 * Plain stand-in of a Facebook Graph API request, for /me only. Not Facebook: it answers from
 * standin.SignInAccounts, with the user's id and name when the token is the one that user's login
 * handed out, and with an error otherwise. The answer comes on the main thread, as the real one's.
 */
public final class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SignInAccounts.Facebook user = SignInAccounts.facebook();
				if (user == null || accessToken == null || !user.token.equals(accessToken.getToken())) {
					callback.onCompleted(null, new GraphResponse(new FacebookException("Invalid OAuth access token.")));
					return;
				}
				JSONObject me = new JSONObject();
				try {
					me.put("id", user.id);
					me.put("name", user.name);
				} catch (JSONException e) {
					callback.onCompleted(null, new GraphResponse(new FacebookException(e.getMessage())));
					return;
				}
				callback.onCompleted(me, new GraphResponse(null));
			}
		});
	}
}
