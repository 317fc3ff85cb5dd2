package vn.lanbevan.sdk.event.webviewclient;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * WebViewClient of the event pages. It reports "start" and "finish" of each page to the listener.
 * A command URL of the page (the cliect_id scheme) is reported to the listener as well, handed to
 * Utilities.doActionFromWebviewBundle and not loaded.
 */
public class MTWebviewClient extends WebViewClient {
	private ResultListener<String> listener;

	public MTWebviewClient(ResultListener<String> listener) {
		this.listener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		listener.onSuccess("start");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		listener.onSuccess("finish");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Bundle command = Utilities.getWebviewMessage(url);
		if (command == null) {
			return false;
		}
		listener.onSuccess(url);
		Utilities.doActionFromWebviewBundle(command);
		return true;
	}
}
