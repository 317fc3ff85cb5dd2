/*
 * Shows an event web page in a WebView layer sized to 90% of the host screen, and builds the
 * signed request URLs sent to the event and payment endpoints. The constructor stores the session
 * JSON in the SDKProperties singleton, caches its secret key and time offset in static fields,
 * centres the layer, then loads the signed get_link URL. getAPI is the shared signer: it joins a
 * type string, the session values and a time-based code into one string, derives a token from it,
 * and appends all of these as query parameters. verifyGoogleInapp reuses getAPI to send a purchase
 * receipt by HTTP GET.
 */
package vn.lanbevan.sdk.event.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.net.URLEncoder;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.uis.GuiManager;
import vn.lanbevan.sdk.event.webviewclient.MTWebviewClient;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.TOTPUtils;

public class LayerEvent extends RelativeLayout {
	private static final String TAG = "LayerEvent";

    private WebView                     webView;
    private String                      link              = "";
    /**
     * Secret from the session JSON, shared by all instances and by the static signing methods. It
     * is loaded by the constructor or by setJson, and one of them must run before getAPI.
     */
    private static String TOTPUtils_KEY         = "";
    /**
     * Offset in seconds that getSecretKey adds to the device clock before computing the time-based
     * code.
     */
    static long                         dTime             = 0;

    static String sInfoEncode ="";
    ResultListener<String> listenner;

    public LayerEvent(Context context, String json, ResultListener<String> listener) {
        super(context);
        listenner = listener;
        LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_event_webview_event"), this);
        webView = (WebView) findViewById(ResourceHelper.getIdId("wb_webview"));
        // Publishes the WebView through a static MTSDK field so other SDK code can reach it.
        MTSDK.web=webView;

        // Must come before the two lines below, which read the key and the offset from the JSON
        // stored here.
        SDKProperties.getInstance().setJson(json);

    	TOTPUtils_KEY = SDKProperties.getInstance().getSecretKey();
        dTime = SDKProperties.getInstance().getDTime();
        sInfoEncode = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(json);

        DisplayMetrics windowSize = new DisplayMetrics();
        MTSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(windowSize);

        // The layer is 90% of each screen dimension and centred. For 1080x1920 pixels this gives
        // 972x1728, placed at x = 540 - 486 = 54 and y = 960 - 864 = 96.
        int _width = (int) (windowSize.widthPixels*0.9);
        int _height = (int)(windowSize.heightPixels*0.9);
        int _x = windowSize.widthPixels/2 - _width/2;
        int _y  = windowSize.heightPixels/2 - _height/2;

        GuiManager.getInstance().resizeLayer(_x, _y, _width, _height);

        iniWebview();
    }
    /**
     * Appends the common session parameters to url, which must already contain a query string
     * because each parameter starts with '&'. The type argument is the control value followed by
     * the func value, so control=event&func=get_link gives eventget_link.
     */
    public static String getAPI(String url, String type) {

    	// Computed once and used both in the signing source and as the otp parameter, so both
    	// carry the same code even if the time window rolls over during the call.
    	String Otpsecrekey = getSecretKey();
        String sign_src = type
                + SDKProperties.getInstance().getAccessToken()
                + SDKProperties.getInstance().getChannel()
                + SDKProperties.getInstance().getPlatform()
                + SDKProperties.getInstance().getUserAgent()
                + SDKProperties.getInstance().getTelco()
                + SDKProperties.getInstance().getLang()
                + SDKProperties.getInstance().getIPUser()
                + SDKProperties.getInstance().getVersion()
                + SDKProperties.getInstance().getApp()
                + MoboSDK.getInstance().getActivity().getPackageName()
                + SDKProperties.getInstance().getDeviceID()
                + SDKProperties.getInstance().getChannelCfg()
                + vn.lanbevan.sdk.event.utils.Utilities.encodeParam(MTSDK.gameData)
                + Otpsecrekey;
        try {
        	
            // The SDKProperties getters return encoded values, so the joined string is decoded
            // before the token is derived from it with the cached secret.
            String token = TOTPUtils.getToken(TOTPUtils_KEY, vn.lanbevan.sdk.event.utils.Utilities.decodeParam(sign_src));
           
            url = url + "&access_token=" + SDKProperties.getInstance().getAccessToken();
            url = url + "&channel=" + SDKProperties.getInstance().getChannel();
            url = url + "&platform=" + SDKProperties.getInstance().getPlatform();
            url = url + "&user_agent=" + SDKProperties.getInstance().getUserAgent();
            url = url + "&telco=" + SDKProperties.getInstance().getTelco();
            url = url + "&lang=" + SDKProperties.getInstance().getLang();
            url = url + "&ip_user=" + SDKProperties.getInstance().getIPUser();
            url = url + "&version=" + SDKProperties.getInstance().getVersion();
            url = url + "&app=" + SDKProperties.getInstance().getApp();
            url = url + "&package_name=" + MoboSDK.getInstance().getActivity().getPackageName();
            url = url + "&device_id=" + SDKProperties.getInstance().getDeviceID();
            url = url + "&channel_cfg=" + SDKProperties.getInstance().getChannelCfg();

            url = url + "&info=" + vn.lanbevan.sdk.event.utils.Utilities.encodeParam(MTSDK.gameData);
            url = url + "&otp=" + Otpsecrekey;
            url = url + "&token=" + token;
        }catch (Exception e) {
            // return the url as built so far
        }
        return url;
    }
    /**
     * Builds the same signed get_link URL that iniWebview loads, without opening it.
     */
    public static String getLink(){
        String result = "";
        result = MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME()
                + "/?control=event"
                + "&func=get_link";

        String type = "eventget_link";
        result = getAPI(result,type);
        return result;
    };
    private static String getSecretKey() {
        // Current Unix time in seconds shifted by dTime. For example, 1000 seconds with a dTime of
        // 25 computes the code for 1025.
        long secretTime = (System.currentTimeMillis() / 1000) + dTime ;
        return TOTPUtils.getCode(TOTPUtils_KEY, secretTime);
    }
    private void iniWebview() {
        String type = "eventget_link";
        link = getAPI(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME() + "/?control=event&func=get_link", type);
        Log.w(TAG, "Opening event link");
        openWapSite(link);
    };
    @SuppressLint("SetJavaScriptEnabled")
	private void openWapSite(String _linkUrl) {
        webView.getSettings().setJavaScriptEnabled(true);
        // The listener passed to the constructor goes to the custom WebViewClient that handles
        // this page.
        MTWebviewClient customWebView = new MTWebviewClient(listenner);
        webView.setWebViewClient(customWebView);
        // When isUseFbEvent is set, the bare event domain is loaded and the signed link built in
        // iniWebview is not used.
        if (MTSDK.getInstance().isUseFbEvent){
        	webView.loadUrl(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME());
        }else {
        	webView.loadUrl(_linkUrl);
        }
    }
    /**
     * Builds the payment_google path from the URL-encoded receipt, the meta data, a fixed
     * transaction id and the package name. It signs the path through getAPI, prefixes the event
     * domain and sends it by GET. The type string repeats the same encoded values, in parameter
     * order, after paymentpayment_google.
     */
    public static void verifyGoogleInapp (String receipt_data, String meta_data) {
        String result = "";

        String receipt = URLEncoder.encode(receipt_data);
        String meta = URLEncoder.encode(meta_data);
        String transaction_id ="empty";

        result = "/?control=payment&func=payment_google";
        result = result + "&meta_data=" + meta ;
        result = result + "&receipt_data=" + receipt;
        result = result + "&transaction_id="+ transaction_id;
        result = result+ "&package_name=" + URLEncoder.encode(vn.lanbevan.sdk.event.utils.Utilities.getPackageName(MTSDK.getInstance().getActivity()));
        String type = "paymentpayment_google" + meta + receipt+transaction_id+ URLEncoder.encode(vn.lanbevan.sdk.event.utils.Utilities.getPackageName(MTSDK.getInstance().getActivity()));
        // Both callbacks are empty, so the response is not acted on here.
        HTTPUtils.sendHttpRequest(MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME() + getAPI(result, type), "GET", new ResultListener<String>() {
			
			@Override
			public void onSuccess(String data) {
			}
			
			@Override
			public void onFail(String message) {
			}
		});
    };
    public WebView getWebview() {
        return webView;
    }
    /**
     * Replaces the session JSON and refreshes the static key and offset, so later getAPI calls
     * sign with the new values. The page already loaded in the WebView is not reloaded.
     */
    public void setJson(Activity activity, String json){
    	SDKProperties.getInstance().setJson(json);
    	TOTPUtils_KEY = SDKProperties.getInstance().getSecretKey();
        dTime = SDKProperties.getInstance().getDTime();
    }
}
