package vn.lanbevan.sdk.event.controller.facebook;

import android.content.Intent;
import android.net.Uri;

import vn.lanbevan.sdk.event.mtsdk.MTSDK;

/**
 * Facebook actions asked for by the event pages.
 */
public class FacebookController {
	private static FacebookController instance;

	private FacebookController() {
	}

	public static FacebookController getInstance() {
		if (instance == null)
			instance = new FacebookController();
		return instance;
	}

	/**
	 * Facebook gives apps no call that likes a page for the user, so the page is opened (in the
	 * Facebook app when it handles the link, else in the browser) for the user to like it there.
	 */
	public void likePage(String facebookPageId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookPageId));
		MTSDK.getInstance().getActivity().startActivity(intent);
	}
}
