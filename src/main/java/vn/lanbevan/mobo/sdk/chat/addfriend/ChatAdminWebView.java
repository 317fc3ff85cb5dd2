/*
 * Shows an admin chat page in a WebView inside a layer sized to 90% of the screen, with a header
 * (title, back, close) and a connection status bar. The constructor marks the admin web as shown
 * in ChatSessionManager, then inflates and binds the views and loads the title and URL stored
 * there. reload() marks the page shown again, refreshes the status bar from the ChatSettings
 * connection state, and loads the current title and URL. The status bar views are static, so
 * updateConnectionStatus can be called from anywhere and acts on the views of the most recently
 * constructed instance. Back and close both clear the shown flag.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;

public class ChatAdminWebView extends LayerBase implements View.OnClickListener{
    private static String TAG = "ChatAdminMoboWebView";
    private WebView webView;
    private LinearLayout closeButton;
    private LinearLayout backButton;
    private TextView titleView;

    // For check prevent user click one button fast
    private boolean isBlocked = false;

    /**
     * Static and assigned in bindViews, so these stay null until the first instance is built and
     * are replaced by each new instance's views.
     */
    private static RelativeLayout connectionLayout;
    private static TextView connectionStatusView;

    public ChatAdminWebView(Context context) {
        super(context);
        ChatSessionManager.getInstance().setAdminWebShown(true);
        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_admin_mobo_webview"), null);
        addView(parentView);

        // Binding must come before setupWebView, which uses the buttons, title and WebView found
        // here.
        bindViews();
        initExtras();
        setupWebView();

        resizeToScreen(parentView);
    }

    // 0: lost connection, 1: connected, 2: connecting, 3: hide the status bar
    public static void updateConnectionStatus(final int status) {
        // View changes are posted to the UI thread, so callers may be on any thread; codes outside
        // 0–3 change nothing.
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (status) {
                    case 0:
                        connectionLayout.setVisibility(View.VISIBLE);
                        connectionStatusView.setText(
                                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
                        break;
                    case 1:
                        connectionLayout.setVisibility(View.VISIBLE);
                        connectionStatusView.setText(
                                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
                        break;
                    case 2:
                        connectionLayout.setVisibility(View.VISIBLE);
                        connectionStatusView.setText(
                                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
                        break;
                    case 3:
                        connectionLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void resizeToScreen(View thisView) {
        AppUtils.applyFontToViews(thisView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Keeps a 5% margin on each side, e.g. a 1080x1920 screen gives width 972 and height 1728,
        // with x = 540 - 486 = 54 and y = 960 - 864 = 96.
        int width = (int) (displayMetrics.widthPixels * 0.9);
        int height = (int) (displayMetrics.heightPixels * 0.9);
        int x = displayMetrics.widthPixels / 2 - width / 2;
        int y = displayMetrics.heightPixels / 2 - height / 2;
        AppGuiManager.getInstance().resizeLayer(x, y, width, height);
    }

    private void initExtras() {

    }

    private void bindViews(){
        closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
        backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
        titleView = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
        webView = (WebView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_admin_mobo_webview_content"));

        connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
        connectionStatusView = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
    }

    private void setupWebView(){
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        titleView.setText(ChatSessionManager.getInstance().getAdminTitle());

        // Returning false lets this WebView load every clicked link itself rather than handing it
        // to another app.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        };

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(webViewClient);
        // The URL comes from ChatSessionManager, so it must be set there before the layer is
        // created.
        webView.loadUrl(ChatSessionManager.getInstance().getAdminUrl());

    }

    private void updateConnectionState() {
        // Swallows all exceptions, including null status views, so a
        // reload never fails because of the status bar.
        try {
            switch (ChatSettings.getInstance().getConnectionState()) {
                case 0:
                    updateConnectionStatus(0);
                    break;
                case 1:
                    updateConnectionStatus(1);
                    // The hide is posted 2 s later without blocking the calling thread, so
                    // "connected" shows briefly before the bar hides.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionStatus(3);
                        }
                    }, 2000);
                    break;
                case 2:
                    updateConnectionStatus(2);
                    break;
                case 3:
                    updateConnectionStatus(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void handleBack() {
        ChatSessionManager.getInstance().setAdminWebShown(false);

        // The string literal is on the left, so a null last message id is handled without error.
        // Id "2" reopens the chat menu and "4" the sticker screen; any other value only clears the
        // flag and opens no screen.
        if ("2".equals(ChatSessionManager.getInstance().getLastMessageId())) {
            AppGuiManager.getInstance().showChatMenu();
        } else if ("4".equals(ChatSessionManager.getInstance().getLastMessageId())) {
            AppGuiManager.getInstance().showChatSticker();
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // super.onClick has already run when a fast repeat click is detected here; only the back
        // and close handling below is skipped.
        isBlocked = AppUtils.isDoubleClick();
        if (isBlocked) {
            return;
        }

        if (v == backButton) {
            handleBack();
        } else if (v == closeButton) {
            // The flag is cleared before the layer closes so the session no longer reports the
            // admin page as shown.
            ChatSessionManager.getInstance().setAdminWebShown(false);
            closeButtonPressed();
        }
    }

    public void reload() {
        // Back and close set this flag to false, so an existing layer being reused must set it
        // again.
        ChatSessionManager.getInstance().setAdminWebShown(true);
        updateConnectionState();
        titleView.setText(ChatSessionManager.getInstance().getAdminTitle());
        // Loading the stored URL again replaces whatever page the user had navigated to.
        webView.loadUrl(ChatSessionManager.getInstance().getAdminUrl());
    }
}
