/*
 * Acts as a lazily created singleton that keeps the host Activity, the session JSON and the event
 * web view in static fields, which GuiManager and LayerBase reach through
 * getInstance().getActivity(). State changes go to OnSdkNotify listeners. init must run first,
 * because it stores the Activity and the session JSON that the three-argument show later parses
 * for an access token. show reports -2 and asks GuiManager for the dialog, hide reports -1, and a
 * failed purchase submission reports -4 through the listener given to setEVENT_LIB_DOMAIN_NAME.
 * Purchase receipts go to the configured event domain, and the URL in the reply is loaded into the
 * web view.
 */
package vn.lanbevan.sdk.event.mtsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.api.API;
import vn.lanbevan.sdk.event.uis.GuiManager;
import vn.lanbevan.sdk.lib.IModuleSDK;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.OnSdkNotify;
import vn.lanbevan.sdk.lib.ResultListener;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MTSDK implements IModuleSDK {

    /**
     * Holds the single instance; it is assigned only in getInstance, and only when it is still
     * null.
     */
    private static MTSDK moboSDK = null;
    private static final String TAG = "M2Event";

    /**
     * The web view that reloadWebview drives; while it is null, reloadWebview does nothing.
     */
    public static WebView web;

    public static String metaData;
    public static String inapppurchasedData;
    public static String moboSDKData;
    public static String gameData;
    public static String user_id;

    /**
     * Static, so every caller of getActivity sees the Activity last stored by init, show,
     * setActivity or onASC.
     */
    private static Activity mActivity;
    public static GuiManager guimanager;
    public ResultListener<String> callback;
    private OnSdkNotify onSdkNotify;
    private Logger logger = new Logger(TAG);
    /**
     * Base of every purchase submission link; while it is empty, the link is only the query
     * string.
     */
    private String EVENT_LIB_DOMAIN_NAME = "";

    public boolean isUseFbEvent = false; // default khong dung ;

    /**
     * Payment-result listener set through setEVENT_LIB_DOMAIN_NAME; it is separate from
     * onSdkNotify, which show and hide use.
     */
    public OnSdkNotify notify;
    public static boolean openPaymentFlag = false;
    public static boolean openEventFlag = false;
    public static boolean isInAppSuccess = false;

    private MTSDK() {

    }

    public static MTSDK getInstance() {
        if (moboSDK == null)
            moboSDK = new MTSDK();
        return moboSDK;
    }

    @Override
    public void init(Activity activity, String data) {
        // show parses this string for access_token, so init must run before show.
        mActivity = activity;
        moboSDKData = data;
    }

    @Override
    public void show(Activity activity, String data) {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }

    public void show(Activity activity, String data,
                     OnSdkNotify onSdkNotify) {
        try {
            // Parses the JSON stored by init; a parse failure is only printed, and nothing is
            // shown.
            JSONObject jsonData = new JSONObject(moboSDKData);
            if (jsonData != null && jsonData.has("access_token")) {
                String accessToken = jsonData.getString("access_token");
                // only show when a non-blank access token is present
                if (accessToken != null && !"".equals(accessToken) && !" ".equals(accessToken)) {
                    mActivity = activity;
                    gameData = data;
                    this.onSdkNotify = onSdkNotify;
                    // Reports -2 before the dialog is requested; this listener is also the one
                    // hide later reports -1 to.
                    this.onSdkNotify.onSdkNotify("M2EventSDK", -2, "");
                    guimanager = GuiManager.getInstance();
                    guimanager.showDialog();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onPause() {
        Log.w("M2Event", "onPause");
    }

    @Override
    public void onResume() {
        Log.w("M2Event", "onResume");
    }

    @Override
    public void onDestroy() {
        // Dismisses the shared dialog; unlike hide, it notifies no listener.
        GuiManager.getInstance().destroyDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Hides the dialog on the UI thread, then reports -1 to the listener stored by the
     * three-argument show, if one has been stored.
     */
    @Override
    public void hide(Activity mActivity) {
        GuiManager.getInstance().hideDialog();
        if (onSdkNotify != null)
            onSdkNotify.onSdkNotify("M2EventSDK", -1, "");
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Posts the load to the UI thread, where WebView calls must run; getActivity must return a
     * live Activity whenever web is set.
     */
    public void reloadWebview(final String url) {
        if (web != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(url);
                }
            });
        }
    }

    public void showEvenSDKAfterResum() {
    }

    /**
     * Returns false for the back key and true for every other key code; the event argument is not
     * read.
     */
    public static boolean onBack(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return false;
        } else {
            return true;
        }
    }

    /**
     * Appends control=payment, func=payment_google and the URL-encoded receipt and meta data to
     * the event domain, then sends the link asynchronously. For example, receipt_data "a b" is
     * sent as receipt_data=a+b. On success, the reply's data.url_return is loaded into the web
     * view.
     */
    public void submitToM2ApterinAppSuccess(String receipt_data, String meta_data) {
        String link = getEVENT_LIB_DOMAIN_NAME();
        try {
            link += "?control=" + URLEncoder.encode("payment", "UTF-8");
            link += "&func=" + URLEncoder.encode("payment_google", "UTF-8");
            link += "&receipt_data=" + URLEncoder.encode(receipt_data, "UTF-8");
            link += "&meta_data=" + URLEncoder.encode(meta_data, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            API.sendRequestAsync(link, new ResultListener<String>() {
                @Override
                public void onFail(String message) {
                    getLogger().d(TAG, "google_in_app_fail");
                    notify.onSdkNotify("EventSDK", -4, "");
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONObject datObj = obj.getJSONObject("data");
                        String urlReturn = datObj.getString("url_return");
                        // reloadWebview moves the load onto the UI thread whatever thread API
                        // delivers this result on.
                        MTSDK.this.reloadWebview(urlReturn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public String getEVENT_LIB_DOMAIN_NAME() {
        return EVENT_LIB_DOMAIN_NAME;
    }

    /**
     * A null notify keeps the payment listener stored earlier, so the domain can be changed on its
     * own.
     */
    public void setEVENT_LIB_DOMAIN_NAME(String eVENT_LIB_DOMAIN_NAME,
                                         OnSdkNotify notify) {
        EVENT_LIB_DOMAIN_NAME = eVENT_LIB_DOMAIN_NAME;
        if (notify != null) {
            this.notify = notify;
        }
    }

    public void setActivity(Activity act) {
        this.mActivity = act;
    }

    public void setGameData(String gameData) {
        this.gameData = gameData;
    }

    public void onASC(Activity mActivity) {
        this.mActivity = mActivity;
    }
}
