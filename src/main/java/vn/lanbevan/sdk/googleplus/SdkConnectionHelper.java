package vn.lanbevan.sdk.googleplus;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.LayerGoogleInputPhone;
import vn.lanbevan.mobo.view.WelcomeLayer;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Drives Google+ sign-in through GoogleApiClient, then fetches the profile and an OAuth token with
 * TokenUserInfoTask. state is 0 while a login waits for its profile task and -1 otherwise.
 */
public class SdkConnectionHelper extends GooglePlusBase implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient client;
	/**
	 * True while the resolution activity started with request code 1001 is open. While it is true,
	 * new connection failures are not stored.
	 */
	private boolean resolving;
	private Activity activity;
	private int state = -1;
	private ConnectionResult connectionResult;
	private ResultCallback logoutCallback;
	private LoginListener loginListener;
	private String accessToken;

	/**
	 * Shared listener for every TokenUserInfoTask this helper starts. startUserInfoTask fills
	 * profile before each run.
	 */
	private final ProfileResultAdapter profileListener = new ProfileResultAdapter() {

		@Override
		public void onFail(Object e) {
			// The Google session is cleared first, and the login listener is told only after
			// logout completes.
			state = -1;
			logout(new ResultCallback() {
				@Override
				public void onComplete(Object result) {
					if (loginListener != null) {
						loginListener.onFail(e);
						loginListener = null;
					}
				}
			});
		}

		@Override
		public void onSucceed(Object jsonData) {
			super.onSucceed(jsonData);
			try {
				// Reads the key that BaseUserInfoTask adds to the response.
				accessToken = profileJson.getString("accesstoken");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			state = -1;

			if (loginListener != null) {
				loginListener.onSucceed(profile);
				loginListener = null;
			}
		}
	};

	public SdkConnectionHelper(Activity activity) {
		this.activity = activity;

		client = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();
	}
	
	/**
	 * AppUtils.loginType picks the flow that asked for Google login: 1 authorizes with the server,
	 * 2 logs in to chat, and anything else does nothing. It is reset to 0 in every case, so a
	 * later token does not repeat the flow.
	 */
	private void authorizeWithServer(String accessToken) {
		// Continue the flow that requested the Google login.
		switch (AppUtils.loginType) {
		case 1:
			MoboApi.getInstance().authorizeGoogle(accessToken, new ResultListener<String>() {

				@Override
				public void onFail(String error) {
					SdkLogger.getInstance().error("AndroidGooglePlus", "Authorize Google error: " + error);
				}

				@Override
				public void onSuccess(String response) {
					final Message message = Message.fromJson(response, Message.class);
					if (message != null) {
						// Code "500025" stores the returned session and shows the welcome layer.
						// "500026" asks for a phone number. Any other code shows the server
						// message in an error dialog, and a null message is ignored.
						if ("500025".equals(message.getCode())) {
							final ModelAuthorizeFacebook model = message
									.getDataObject(ModelAuthorizeFacebook.class);
							UserSession.getInstance().setAccessToken(model.getAccessToken());
							UserSession.getInstance().setFullname(model.getFullname());
							UserSession.getInstance().setPhoneNumber(model.getPhone());
							UserSession.getInstance().setUserId(model.getMoboId());
							UserSession.getInstance().setActive(model.isActive());
							UserSession.getInstance().setLevel(model.getLevel());
							UserLevel.getInstance().setLevel(model.getLevel());
							UserSession.getInstance().setMoboActive(true);
							UserSession.getInstance().saveToPreferences();
							AppUtils.googleLogged = true;
							AppGuiManager.getInstance().onMainScreenEvent(
									new WelcomeLayer(MoboSDK.getInstance().getActivity()));
						} else if ("500026".equals(message.getCode())) {
							AppGuiManager.getInstance().showLayer(new LayerGoogleInputPhone(MoboSDK.getInstance().getActivity()));
						} else {
							MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									String title = MoboSDK.getInstance().getActivity().getResources()
											.getString(ResourceHelper.getStringId("error_dialog_title"));
									String buttonText = MoboSDK.getInstance().getActivity().getResources()
											.getString(ResourceHelper.getStringId("error_dialog_button"));
									AppGuiManager.getInstance().showOKDialog(message.getMessage(), 
											title, buttonText);
								}
							});
						}
					}
				}
			});
			break;
		case 2:
			ChatPopupView.loginWithGoogle(accessToken);
			break;
		default:
			break;
		}

		AppUtils.loginType = 0;
	}

	private boolean isPlayServicesAvailable() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity
				.getApplicationContext());
		return result == ConnectionResult.SUCCESS;
	}

	/**
	 * With a stored resolvable failure, this fetches the profile if already connected, or else
	 * launches the resolution, whose result arrives in onActivityResult as 1001. Without one, it
	 * logs out and reconnects, so onConnectionFailed can store a result and call back here while
	 * state is 0.
	 */
	private void startResolution() {
		if (hasPendingResolution()) {
			if (client.isConnected()) {
				startUserInfoTask();
			} else {
				try {
					resolving = true;
					connectionResult.startResolutionForResult(activity, 1001);
				} catch (IntentSender.SendIntentException e) {
					// If the resolution cannot be launched, it falls back to a plain connect.
					resolving = false;
					client.connect();
				}
			}
		} else {
			logout(new ResultCallback() {
				@Override
				public void onComplete(Object result) {
					resolving = false;
					client.connect();
				}
			});
		}
	}

	private void startUserInfoTask() {
		profileListener.profile = getCurrentProfile();
		if (profileListener.profile != null) {
			// state is reset before the task starts, so a repeated onConnected during the same
			// login does not start a second task.
			if (state == 0) {
				state = -1;
				new TokenUserInfoTask(activity, profileListener.profile.email, profileListener).execute();
			}
		} else {
			// With no current person the session is cleared and the client reconnects.
			logout(new ResultCallback() {
				@Override
				public void onComplete(Object result) {
					resolving = false;
					client.connect();
				}
			});
		}
	}

	private void beginConnect() {
		try {
			// While a connection is already in progress the call is ignored and state is left
			// unchanged.
			if (!client.isConnecting()) {
				state = 0;
				startResolution();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the cached profile and token, then runs any pending logout callback once and clears
	 * it.
	 */
	private void clearSession() {
		try {
			profileListener.profile = null;
			accessToken = null;

			if (hasPendingResolution()) {
				if (client.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(client);
					client.disconnect();
				}
			}

			if (logoutCallback != null) {
				logoutCallback.onComplete(null);
				logoutCallback = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean hasPendingResolution() {
		return connectionResult != null && connectionResult.hasResolution();
	}

	/**************** PUBLIC METHODS ****************/
	public void logout(ResultCallback callback) {
		// When connected, the callback runs right after disconnect. Otherwise clearSession runs
		// it.
		logoutCallback = callback;
		if (client.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(client);
			client.disconnect();
			profileListener.profile = null;
			accessToken = null;
			logoutCallback.onComplete(null);
		} else {
			clearSession();
		}
	}

	/**
	 * The listener is told the outcome once and then dropped. A second login call replaces a
	 * listener that is still waiting.
	 */
	public void login(LoginListener listener) {
		loginListener = listener;
		if (isPlayServicesAvailable()) {
			beginConnect();
		} else {
			if (loginListener != null) {
				loginListener.onFail("checkGooglePlayService fail");
				loginListener = null;
			}
		}
	}

	public void connect() {
		client.connect();
	}

	public void disconnect() {
		client.disconnect();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/******************** CALLBACK METHODS ***************/
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		SdkLogger.getInstance().debug("AndroidGooglePlus", "onActivityResult[Request code: "
				+ requestCode + ", Result code: " + responseCode + ", Data: " + intent + "]");
		// 1001 is the resolution from startResolution. On a non-OK result the listener is told and
		// state becomes -1, so the reconnect that follows starts no profile task.
		if (requestCode == 1001) {
			if (responseCode != Activity.RESULT_OK) {
				state = -1;
				if (loginListener != null) {
					loginListener.onFail(null);
				}
			}
			if (!client.isConnecting()) {
				if (client.isConnected()) {
					startUserInfoTask();
				} else {
					resolving = false;
					client.connect();
				}
			}
		} else if (requestCode == 0 && responseCode == Activity.RESULT_OK) {
			// Request code 0 comes from the approval screen in TokenUserInfoTask and from the Play
			// Services error dialog. On success, login restarts with a listener that passes a
			// non-empty token to authorizeWithServer.
			login(new LoginListener() {

				@Override
				public void onFail(Object e) {
					SdkLogger.getInstance().error("AndroidGooglePlus",
							"Login google onFail");
				}

				@Override
				public void onSucceed(Object jsonData) {
					String accessToken = MoboSDK.getInstance().getAgp()
							.getAccessToken();
					if (!TextUtils.isEmpty(accessToken)) {
						GooglePlusProfile profile = MoboSDK.getInstance().getAgp().getCurrentProfile();
						UserSession.getInstance().setGoogleAccessToken(accessToken);
						UserSession.getInstance().setGoogleAvatarUrl(profile.picture);
						UserSession.getInstance().setGoogleId(profile.id);
						authorizeWithServer(accessToken);
					}
				}
			});
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		startUserInfoTask();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Without Play Services the failure is ignored here, because login reports that case
		// itself.
		if (isPlayServicesAvailable()) {
			if (!result.hasResolution()) {
				state = -1;
				GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
				if (loginListener != null) {
					loginListener.onFail(result);
					loginListener = null;
				}
			} else {
				// While a resolution is showing, later failures are not stored, so it is not
				// launched again.
				if (!resolving) {
					connectionResult = result;
					if (state == 0) {
						startResolution();
					}
				}
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		client.connect();
	}

	public GooglePlusProfile getCurrentProfile() {
		GooglePlusProfile profile = null;
		try {
			// Returns null unless connected with a current person. If a later call throws, the
			// error is printed and the partly filled profile is returned.
			if (!(client.isConnected() && Plus.PeopleApi.getCurrentPerson(client) != null))
				return null;

			Person p = Plus.PeopleApi.getCurrentPerson(client);
			profile = new GooglePlusProfile();

			profile.email = Plus.AccountApi.getAccountName(client);
			// Gender 0 maps to "male", 1 to "female" and any other value to "other".
			profile.gender = p.getGender() == 0 ? "male" : p.getGender() == 1 ? "female" : "other";
			profile.displayName = p.getDisplayName();
			profile.id = p.getId();
			profile.link = p.getUrl();
			profile.language = p.getLanguage();
			profile.name = p.getName().getFormatted();
			profile.picture = p.getImage().getUrl();
			return profile;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return profile;
	}

	/**
	 * Keeps the raw JSON, and builds profile from it only when none was set beforehand.
	 */
	private static abstract class ProfileResultAdapter implements LoginListener {
		protected JSONObject profileJson;
		public GooglePlusProfile profile;

		@Override
		public void onSucceed(Object jsonData) {
			if (jsonData instanceof JSONObject) {
				this.profileJson = (JSONObject) jsonData;
				if (profile == null) {
					profile = new GooglePlusProfile(profileJson.toString());
				}
			}
		}
	}
}
