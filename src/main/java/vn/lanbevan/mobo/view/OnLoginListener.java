package vn.lanbevan.mobo.view;

/**
 * The host game's login callbacks (MoboSDK.loginMoboSDK / runMoboSDK). onLoginListener gets the
 * access token once a login is done; onLogoutListener fires when the account is cleared.
 */
public interface OnLoginListener {
	void onLoginListener(String accessToken);

	void onLogoutListener();
}
