/*
 * Looks up server domains by trying five backup endpoints in turn and stores the answer in
 * DomainConfig. fetchDomain builds the query, requestDomain sends it to backupDomains[index], and
 * results are passed through handler, which runs on the thread that created the coordinator. A
 * reply with code "1" is saved as the new DomainConfig. A failure moves index to the next domain,
 * and when the domains run out, pushUrlsToConfig writes the built-in urls instead. Either way
 * index resets and onReady runs. The static isRunning flag makes fetchDomain ignore calls while a
 * lookup is in progress.
 */
package vn.lanbevan.mobo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

public class RequestCoordinator {
    public interface ReadyCallback {
        /**
         * Called when the domain lookup ends, either after a domain answered
         * or after the default urls were restored
         */
        void onReady();
    }

    /**
     * Each retry clears isRunning just before calling fetchDomain again, so the guard lets the
     * next domain through.
     */
    private static boolean isRunning = false;
    private static RequestCoordinator instance = null;
    private static String currentAction;
    /**
     * Message codes: msgDomainResult carries the response body in obj; msgRetry moves on to the
     * next backup domain.
     */
    private final int msgDomainResult = 1000;
    private final int msgRetry = 1001;
    private String[] backupDomains;
    /**
     * Which backup domain is tried next, from 0 to 4. Reaching 5, or failing at 4, ends the lookup
     * with the built-in urls.
     */
    private int index;
    private ReadyCallback callback;
    private String extraParams;

    private RequestCoordinator() {
        // The five backup domains come from string resources, so the SDK activity must be set
        // before the first getInstance call.
        backupDomains = new String[]{
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("domain_bk_1")),
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("domain_bk_2")),
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("domain_bk_3")),
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("domain_bk_4")),
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("domain_bk_5")),};
        index = 0;
        extraParams = "";

    }

    private void requestDomain(Bundle bundle, final ReadyCallback callback) {
        // Catches a retry that went past the last domain: it restores the defaults and finishes
        // instead of indexing past backupDomains.
        if (index >= 5) {
            pushUrlsToConfig();
            index = 0;
            isRunning = false;
            callback.onReady();

        } else {
            // Send request to a domain
            final String action = currentAction;
            this.callback = callback;

            // Builds domain?k=v&...&extras and then drops the last character, which is the
            // trailing & (or the ? when there are no params at all). Example with control=init,
            // func=server and no extras: <domain>?control=init&func=server, with the pairs in the
            // bundle's key order.
            String url = backupDomains[index] + "?";
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                String newValue = "";
                try {
                    newValue = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                url += key + "=" + newValue + "&";
            }

            url += extraParams;
            url = url.substring(0, url.length() - 1);
            SdkLogger.getInstance().debug("DomainGetter", "Final URL = " + url);
            // The query travels in the URL even though the method is POST. On success, the body is
            // posted to handler for parsing. On failure below index 4 a retry is posted; at index
            // 4, the fifth domain, the defaults are restored here.
            HTTPUtils.sendHttpRequest(url, "POST", new ResultListener<String>() {

                @Override
                public void onFail(String reason) {
                    SdkLogger.getInstance()
                            .error("DomainGetter", action + " :Fail reason = " + reason);
                    if (index < 4) {
                        Message msg = new Message();
                        msg.what = msgRetry;
                        handler.sendMessage(msg);

                    } else {
                        pushUrlsToConfig();
                        index = 0;
                        isRunning = false;
                        callback.onReady();
                    }

                }

                @Override
                public void onSuccess(String ret) {
                    SdkLogger.getInstance().debug("DomainGetter", action + " :Ret = " + ret);
                    Message msg = new Message();
                    msg.what = msgDomainResult;
                    msg.obj = ret;
                    handler.sendMessage(msg);

                }

            });
        }
    }

    /**
     * Handler(Callback) binds to the looper of the thread that builds the coordinator.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case msgDomainResult:
                    try {
                        String ret = (String) msg.obj;
                        handleResponse(ret);
                    } catch (Exception e) {
                        SdkLogger.getInstance().error("DomainGetter", "Error: " + e.getMessage());
                        if (callback != null && isRunning) {
                            handler.sendEmptyMessage(msgRetry);
                        }
                    }
                    break;
                case msgRetry:
                    // fetchDomain rebuilds the query from scratch for the next index.
                    if (callback != null) {
                        index += 1;
                        isRunning = false;
                        fetchDomain(callback);
                    }
                default:
                    break;
            }

            return true;
        }
    });

    /**
     * A reply with code "1" is saved and persisted as the new DomainConfig. Any other code, or a
     * body that does not parse, advances index. For example, a failure at index 4 takes index to
     * 5, and requestDomain's guard then restores the defaults.
     */
    private void handleResponse(String ret) {
        if (callback == null) {
            return;
        }
        vn.lanbevan.sdk.lib.Message msgObj = vn.lanbevan.sdk.lib.Message.fromJson(ret, vn.lanbevan.sdk.lib.Message.class);
        if (msgObj == null) {
            if (index < 5) {
                Message msg = new Message();
                msg.what = msgRetry;
                handler.sendMessage(msg);
            } else {
                pushUrlsToConfig();
                index = 0;
                isRunning = false;
                callback.onReady();
            }
        } else {
            if ("1".equals(msgObj.getCode())) {
                DomainConfig cfg = msgObj.getDataObject(DomainConfig.class);
                DomainConfig.setInstance(cfg);
                DomainConfig.getInstance().saveToPreferences();
                index = 0;// Reset for next fetch
                isRunning = false;
                callback.onReady();

            } else {
                if (index < 5) {
                    index += 1;
                    isRunning = false;
                    fetchDomain(callback);
                } else {
                    pushUrlsToConfig();
                    index = 0;
                    isRunning = false;
                    callback.onReady();
                }
            }
        }
    }

    public static RequestCoordinator getInstance() {
        if (instance == null) {
            instance = new RequestCoordinator();
        }
        return instance;
    }

    public void fetchDomain(ReadyCallback callback) {
        // The query holds control=init, func=server and env from the connection_type string.
        // connect_type is added as wifi or 3g only for a connected Wi-Fi or mobile network; other
        // network types send none. A call made while a lookup runs returns at once, and its
        // callback is not kept.
        if (!isRunning) {
            isRunning = true;
            String action = "getDomain";
            currentAction = action;
            Bundle bundle = new Bundle();
            bundle.putString("control", "init");
            bundle.putString("func", "server");

            bundle.putString("env",
                    MoboSDK.getInstance().getActivity().getResources().getString(
                            ResourceHelper.getStringId("connection_type")));

            ConnectivityManager cm = (ConnectivityManager) MoboSDK.getInstance().getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    bundle.putString("connect_type", "wifi");
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    bundle.putString("connect_type", "3g");
                }
            }

            requestDomain(bundle, callback);
        }
    }

    /**
     * Sets key-value params that are URL-encoded as UTF-8 and appended to
     * every domain request.
     *
     * @param bundle
     */
    public void setExtraParams(Bundle bundle) {
        // Replaces earlier extras rather than merging with them; a null or empty bundle clears
        // them. Each pair ends with &, which requestDomain relies on when it trims the last
        // character. Example: {a: "x y"} becomes "a=x+y&".
        extraParams = "";
        if (bundle == null || bundle.keySet() == null || bundle.keySet().size() <= 0) {
            return;
        }
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            String newValue = "";
            try {
                newValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            extraParams += key + "=" + newValue + "&";
        }
    }

    public void pushUrlsToConfig() {
        // Copies the built-in urls from string resources into DomainConfig and saves them. This is
        // the fallback when no backup domain returns a usable answer.
        DomainConfig.getInstance().setGraphMoboUrl(
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("url_graph_mobo")));
        DomainConfig.getInstance().setServiceUrl(
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("url_service_mobo")));
        DomainConfig.getInstance().setLogSdkUrl(
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("url_log_sdk")));
        DomainConfig.getInstance().setPaymentServiceUrl(
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("url_payment_service")));
        DomainConfig.getInstance().setPaymentMopayUrl(
                MoboSDK.getInstance().getActivity()
                        .getString(ResourceHelper.getStringId("url_payment_mopay")));
        DomainConfig.getInstance().setMoboApiUrl(
                MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("url_mobo_api")));
        DomainConfig.getInstance().setMoboMediaUrl(
                MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("url_mobo_media")));
        DomainConfig.getInstance().setMoboFtpUrl(
                MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("url_mobo_ftp")));
        DomainConfig.getInstance().setMoboSfsUrl(
                MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("url_mobo_sfs")));
        DomainConfig.getInstance().saveToPreferences();
    }
}
