package vn.lanbevan.mobo.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Client of the account backend (graph server). Every call posts control=...&func=... to the
 * graph URL, with its own arguments and the common params of setParams in the body, and hands the
 * raw reply to the listener on the main thread. A null listener drops the reply.
 */
public class MoboApi {
    private static MoboApi instance = null;
    private static String url = "";
    private static String prefix = "";
    /**
     * Server time minus device time, in seconds; -2000 until the clock check has run.
     */
    private static long timeOffset = -2000L;

    private Bundle params = new Bundle();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MoboApi() {
    }

    public static MoboApi getInstance() {
        if (instance == null) {
            instance = new MoboApi();
        }
        return instance;
    }

    public static void setUrl(String graphUrl) {
        url = graphUrl;
    }

    /**
     * Dial prefix of the selected country, sent with the phone calls that follow.
     */
    public static void setPrefix(String dialPrefix) {
        prefix = dialPrefix;
    }

    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setTimeOffset(long offset) {
        timeOffset = offset;
    }

    /**
     * Common params (channel, version, lang, device_id...) sent with every call.
     */
    public void setParams(Bundle bundle) {
        params = bundle == null ? new Bundle() : bundle;
    }

    public Bundle getParams() {
        return params;
    }

    private void post(String control, String func, Bundle args, final ResultListener<String> listener) {
        String link = url + "?control=" + encode(control) + "&func=" + encode(func);
        Bundle all = new Bundle(params);
        all.putString("prefix", prefix);
        all.putAll(args);
        String content = "";
        for (String key : all.keySet()) {
            Object value = all.get(key);
            content += key + "=" + encode(value == null ? "" : value.toString()) + "&";
        }
        HTTPUtils.sendHttpRequest(link, content, "POST", new ResultListener<String>() {
            @Override
            public void onSuccess(final String result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSuccess(result);
                        }
                    }
                });
            }

            @Override
            public void onFail(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFail(message);
                        }
                    }
                });
            }
        });
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static Bundle args(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    // ---- start-up and device

    public void getNtpTime(ResultListener<String> listener) {
        post("init", "ntp", args(), listener);
    }

    public void sendInformation(String func, String env, String installType, String requestInfo, String networkInfo,
                                long clientTime, Bundle bigData, ResultListener<String> listener) {
        Bundle bundle = args("env", env, "install_type", installType, "request_info", requestInfo,
                "network_info", networkInfo, "client_time", String.valueOf(clientTime));
        if (bigData != null) {
            bundle.putAll(bigData);
        }
        post("init", func, bundle, listener);
    }

    public void trackStep(int step, ResultListener<String> listener) {
        post("init", "track", args("step", String.valueOf(step)), listener);
    }

    public void reportGoogleChannel(String referrer, ResultListener<String> listener) {
        post("init", "referrer", args("referrer", referrer), listener);
    }

    public void getPhoneCode(ResultListener<String> listener) {
        post("init", "phone_code", args(), listener);
    }

    public void getServerList(ResultListener<String> listener) {
        post("game", "server_list", args(), listener);
    }

    public void storeDeviceToken(String accessToken, String gameInfo, String deviceToken, String env,
                                 ResultListener<String> listener) {
        post("user", "device_token", args("access_token", accessToken, "game_info", gameInfo,
                "device_token", deviceToken, "env", env), listener);
    }

    public void updateChannel(String channel, String referrer, String accessToken, ResultListener<String> listener) {
        post("user", "update_channel", args("channel", channel, "referrer", referrer, "access_token", accessToken),
                listener);
    }

    public void sendAppsFlyer(String key, String accessToken, ResultListener<String> listener) {
        post("user", "appsflyer", args("appsflyer_key", key, "access_token", accessToken), listener);
    }

    // ---- session

    public void kickUser(String accessToken, String gameInfo, ResultListener<String> listener) {
        post("user", "kick", args("access_token", accessToken, "game_info", gameInfo), listener);
    }

    public void getInfo(String accessToken, ResultListener<String> listener) {
        post("user", "info", args("access_token", accessToken), listener);
    }

    public void checkLevel(String accessToken, ResultListener<String> listener) {
        post("user", "level", args("access_token", accessToken), listener);
    }

    public void authorizeDevice(String token, ResultListener<String> listener) {
        post("user", "authorize_device", args("token", token), listener);
    }

    public void getLoginAccount(ResultListener<String> listener) {
        post("user", "account_trial", args(), listener);
    }

    public void logout(String accessToken, ResultListener<String> listener) {
        post("user", "logout", args("access_token", accessToken), listener);
    }

    // ---- login and registration

    public void registerQuickly(String phone, ResultListener<String> listener) {
        post("user", "register_quickly", args("phone", phone), listener);
    }

    public void registerGuest(ResultListener<String> listener) {
        post("user", "register_guest", args(), listener);
    }

    public void login(String phone, String password, ResultListener<String> listener) {
        post("user", "login", args("phone", phone, "password", password), listener);
    }

    public void authorizeServiceMap(String phone, String password, String authorizeToken,
                                    ResultListener<String> listener) {
        post("user", "authorize_map", args("phone", phone, "password", password, "token", authorizeToken), listener);
    }

    public void authorizeFacebookV2(String facebookToken, ResultListener<String> listener) {
        post("user", "authorize_facebook", args("facebook_token", facebookToken), listener);
    }

    public void registerFacebook(String facebookToken, String phone, ResultListener<String> listener) {
        post("user", "register_facebook", args("facebook_token", facebookToken, "phone", phone), listener);
    }

    public void mapFacebookAccount(String phone, String password, String facebookToken,
                                   ResultListener<String> listener) {
        post("user", "map_facebook", args("phone", phone, "password", password, "facebook_token", facebookToken),
                listener);
    }

    public void authorizeGoogle(String googleToken, ResultListener<String> listener) {
        post("user", "authorize_google", args("google_token", googleToken), listener);
    }

    public void registerGoogle(String googleToken, String phone, ResultListener<String> listener) {
        post("user", "register_google", args("google_token", googleToken, "phone", phone), listener);
    }

    // ---- phone and password

    public void checkPhone(String phone, ResultListener<String> listener) {
        post("user", "check_phone", args("phone", phone), listener);
    }

    public void checkAccountService(String phone, String token, ResultListener<String> listener) {
        post("user", "check_account", args("phone", phone, "access_token", token), listener);
    }

    public void sendCodeActive(String phone, String token, ResultListener<String> listener) {
        post("user", "send_code_active", args("phone", phone, "access_token", token), listener);
    }

    public void checkMoboActive(String phone, String token, ResultListener<String> listener) {
        post("user", "check_active", args("phone", phone, "access_token", token), listener);
    }

    public void activeAccount(String moboId, String pin, String password, String token,
                              ResultListener<String> listener) {
        post("user", "active", args("mobo_id", moboId, "pin", pin, "password", password, "access_token", token),
                listener);
    }

    public void changePassword(String moboId, String oldPassword, String newPassword, String accessToken,
                               ResultListener<String> listener) {
        post("user", "change_password", args("mobo_id", moboId, "old_password", oldPassword,
                "new_password", newPassword, "access_token", accessToken), listener);
    }

    public void sendCodeForget(String phone, ResultListener<String> listener) {
        post("user", "send_code_forget", args("phone", phone), listener);
    }

    public void forgotPassword(String pin, String newPassword, String phone, ResultListener<String> listener) {
        post("user", "forgot_password", args("pin", pin, "new_password", newPassword, "phone", phone), listener);
    }
}
