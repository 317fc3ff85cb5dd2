/*
 * Displays a full-screen WebView for a given URL with back, forward, refresh, home and close
 * controls. The WebView's client is built from webListener, which spins the refresh icon on
 * "start", stops it on "finish", and passes any result starting with "code" to the callback
 * supplied by the caller. Closing returns to LayerInputPhone when the session has no access token
 * and calls closeButtonPressed otherwise.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.event.webviewclient.MTWebviewClient;
import vn.lanbevan.sdk.lib.ResultListener;

public class WebViewLayer extends LayerBase {

    private Animation reloadAnimation;
    private ImageView refreshButton;
    /**
     * The caller's listener; it receives only results beginning with "code", and nothing in this
     * class calls its onFail.
     */
    ResultListener<String> callback;

    private ResultListener<String> webListener = new ResultListener<String>() {

        @Override
        public void onSuccess(String result) {
            // Results are compared as exact strings; any other value that does not start with
            // "code" is ignored, and onFail does nothing.
            if ("start".equals(result)) {
                refreshButton.setImageResource(ResourceHelper
                        .getDrawableId("sdk_mobo_ico_header_browser_refresh_active"));
                refreshButton.startAnimation(reloadAnimation);
            } else if ("finish".equals(result)) {
                refreshButton.clearAnimation();
                refreshButton.setImageResource(ResourceHelper
                        .getDrawableId("sdk_mobo_ico_header_browser_refresh"));
            } else if (result.startsWith("code")) {
                callback.onSuccess(result);
            }
        }

        @Override
        public void onFail(String error) {

        }

    };


    public WebViewLayer(Context context, String url, ResultListener<String> call) {
        super(context);
        callback = call;

        parentView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("sdk_mobo_event_webview"), null);
        addView(parentView);
        // Loaded from the SDK activity and restarted by webListener on each "start" result.
        reloadAnimation = AnimationUtils.loadAnimation(MoboSDK.getInstance().getActivity(),
                ResourceHelper.getAnimId("sdk_mobo_rotate_event_layout_reload_button"));

        AppUtils.applyFontToViews(this.parentView);

        final WebView webView = (WebView) parentView.findViewById(ResourceHelper
                .getIdId("wb_webview"));
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled before the first load, so the initial page runs with it.
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setFocusable(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new MTWebviewClient(webListener));

        final ImageView closeButton = (ImageView) parentView
                .findViewById(ResourceHelper.getIdId("bt_close"));

        ImageView backButton = (ImageView) parentView
                .findViewById(ResourceHelper.getIdId("bt_back"));
        ImageView nextButton = (ImageView) parentView
                .findViewById(ResourceHelper.getIdId("bt_next"));
        refreshButton = (ImageView) parentView.findViewById(ResourceHelper
                .getIdId("bt_refresh"));
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }

            }
        });
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        // Refresh and home both reload the URL given to the constructor, not the page currently
        // shown.
        refreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.loadUrl(url);

            }
        });
        ImageView homeButton = (ImageView) findViewById(ResourceHelper
                .getIdId("bt_home"));
        homeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.loadUrl(url);
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an access token, go back to the phone input layer
                if (TextUtils.isEmpty(UserSession.getInstance().getAccessToken())) {
                    // Before switching, the shared showLayerFlag is cleared and the chat views and
                    // shown-screen records are reset; the new layer is then posted to the UI
                    // thread.
                    LayerBase.showLayerFlag = false;
                    AppGuiManager.getInstance().resetChatViews();
                    ChatUtils.clearShownScreens();
                    MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AppGuiManager.getInstance().showLayer(
                                    new LayerInputPhone(MoboSDK.getInstance().getActivity()));
                        }
                    });
                } else {
                    closeButtonPressed();
                }

            }
        });

        // Get screen width and height.
        DisplayMetrics metrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // A factor of 1 makes the layer fill the screen: with width equal to widthPixels, x = w/2
        // - w/2 = 0, and likewise y = 0.
        int width = (int) (metrics.widthPixels * (1));
        int height = (int) (metrics.heightPixels * (1));
        int x = (int) (metrics.widthPixels / 2 - width / 2);
        int y = (int) (metrics.heightPixels / 2 - height / 2);

        AppGuiManager.getInstance().resizeLayer(x, y, width, height);
    }
}
