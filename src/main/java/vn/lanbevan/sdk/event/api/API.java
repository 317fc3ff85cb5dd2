package vn.lanbevan.sdk.event.api;

import java.io.IOException;

import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Requests to the event server.
 */
public class API {

	/**
	 * Sends a GET to the url on a background thread. The reply body goes to onSuccess, and a
	 * connection or read failure to onFail.
	 */
	public static void sendRequestAsync(String url, ResultListener<String> listener) throws IOException {
		HTTPUtils.sendHttpRequest(url, "GET", listener);
	}
}
