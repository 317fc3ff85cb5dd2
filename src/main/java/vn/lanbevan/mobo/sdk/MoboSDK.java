/*
 * Drives the start-up, login, payment and tracking glue for a host Activity through one shared
 * MoboSDK object. runMoboSDK starts a chain that runs in order: initSdk loads domains, message 122
 * applies them, startWhenConnected waits for a network, handleInformation gathers device ids,
 * checkNtpTime syncs the clock, requestLoginInfo sends device data, and message 116 ends in
 * checkLoginAndShowMenu. Each step reports failure by sending messageHandler a Message whose arg1
 * names the step and whose arg2 carries an error code; the handler then shows a retry dialog that
 * re-runs that step. State is shared through static fields (instance, mActivity, gameInfo,
 * counter) and through singletons such as UserSession, DeviceInfo, RequestInfo and DomainConfig.
 * The host must forward its lifecycle and activity-result calls, and mActivity must be set before
 * any message reaches the handler, because the handler reads resources from it.
 */
package vn.lanbevan.mobo.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lib.sdk.tk.Tracking;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.account.FacebookLogin;
import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.AvatarInfo;
import vn.lanbevan.mobo.model.BigDataInfo;
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.DeviceInfo;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelNTP;
import vn.lanbevan.mobo.model.NetworkInfo2;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.db.DAO.DAOMaster;
import vn.lanbevan.mobo.sdk.chat.db.DAO.DAOSession;
import vn.lanbevan.mobo.sdk.chat.service.ReceiverNetworkConnectStateForConnectSmartFox;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.util.AdvertisingIdHelper;
import vn.lanbevan.mobo.util.AppConfig;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.RequestCoordinator;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ActiveAccountLayer;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.mobo.view.LayerInputPhone;
import vn.lanbevan.mobo.view.METouchService;
import vn.lanbevan.mobo.view.OnLoginListener;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.paymentsdk.Payment;
import vn.lanbevan.sdk.googleplus.SdkConnectionHelper;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.OnSdkNotify;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * The class implements OnSdkNotify so that it can hand itself to Payment.setDomainName and
 * MTSDK.setEVENT_LIB_DOMAIN_NAME; those modules report back through onSdkNotify, which sends every
 * call to doAction.
 */
@SuppressLint("NewApi")
@TargetApi(19)
public class MoboSDK implements OnSdkNotify {

    /**
     * Both recording methods only forward to the AppGuiManager singleton, and this class keeps no
     * recording state of its own.
     */
    public void startRecord() {
        AppGuiManager.getInstance().startRecord();
    }

    public void stopRecord() {
        AppGuiManager.getInstance().stopRecord();
    }

    /**
     * Created in onCreate and null until then, which is why onStart, onStop, clearData and
     * onActivityResult all test it before use.
     */
    private SdkConnectionHelper sdkConnection;
    /**
     * Set once per initSdk by initDatabase, so getDaoSession returns null until runMoboSDK has
     * run.
     */
    private static DAOSession daoSession;
    /**
     * Static listener set by setOnLoginListener, loginMoboSDK or runMoboSDK; getOnLoginListener
     * falls back to the current activity when it is still null.
     */
    private static OnLoginListener onLoginListener = null;
    /**
     * Becomes true in onCreate only when both pixel_app and pixel_key resources are non-empty; it
     * decides whether the pixel Tracking lifecycle calls run and whether a "pixel" object is added
     * to the tracking JSON.
     */
    private static boolean pixelTrackingEnabled = false;
    /**
     * Filled lazily by getInstance; the static messageHandler dereferences it for every step it
     * continues.
     */
    private static MoboSDK instance = null;
    /**
     * Game data last passed to setGameInfo or sendGameInfo, emptied by clearData; the kick poll
     * and the GCM registration callback both read it.
     */
    private static String gameInfo = "";
    /**
     * Static, and replaced by runMoboSDK, initSdk, onCreate and moboTracking, so it always refers
     * to the activity that made the most recent of those calls.
     */
    private static Activity mActivity = null;
    /**
     * Report parameters handed to MoboApi.setParams; later steps add tracking_info, device_id,
     * location and channel to it, and several places rebuild it when it is still null.
     */
    private Bundle deviceInfoBundle = null;
    /**
     * Starts true, becomes false in onResume and true again in onPause; the kick poll sends no
     * request while it is true.
     */
    private boolean paused = true;
    /**
     * Read and then reset to true by loginMoboSDK, so a false value set by the game suppresses
     * only one login form.
     */
    private Boolean isShowLoginForm = true; // kiem tra xem login form co hien
                                            // thi hay khong?

    private MoboSDK() {
        // The constructor is private, so getInstance is the only way to get the object;
        // appsFlyerStarted starting false lets the first onCreate or onStart send the AppsFlyer
        // tracking.
        appsFlyerStarted = false;
    }

    /**
     * Created when the class loads, so it posts to the Looper of the thread that loaded the class;
     * the kick polling runnable schedules itself on it.
     */
    static Handler mainHandler = new Handler();

    public static String getInfoGame() {
        return gameInfo;
    }

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static MoboSDK getInstance() {
        if (instance == null) {
            instance = new MoboSDK();
        }

        return instance;
    }

    /**
     * Prepares device, network and database state, then posts message 122 to continue once a graph
     * URL is available; the rest of start-up runs from messageHandler.
     */
    private void initSdk(Activity activity) {
        Log.d("MoboSDK", "initMoboSDK...");

        // mActivity must be set here, before ResourceHelper and initDatabase, because both reach
        // the activity through it.
        mActivity = activity;
        ResourceHelper.setContext(mActivity.getApplicationContext());
        mActivity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // A missing or unreadable mobosdk_ver resource leaves the SDK version at "1.0.0" and
        // start-up continues.
        try {
            String sdkver = mActivity.getResources().getString(
                    ResourceHelper.getStringId("mobosdk_ver"));
            Log.i("MoboSDK", "MoboSDK version = " + sdkver);
            AppUtils.setSdkVersion(sdkver);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.setSdkVersion("1.0.0");
        }

        // create report bundle
        deviceInfoBundle = PhoneInformation.getInstance().buildReportBundle();
        // The report bundle is built before any request, because message 122 passes it to
        // MoboApi.setParams.
        Log.i("MoboSDK", "device_id = " + deviceInfoBundle.getString("device_id"));

        // init network info
        NetworkInfo2.getInstance().setLocate(
                PhoneInformation.getInstance().getCountryCode());
        // NetworkInfo2 gathers country, IP, location and carrier; requestLoginInfo later
        // serializes it as the country info sent to the server.
        NetworkInfo2.getInstance().setIp(
                PhoneInformation.getInstance().getIpAddress());
        // The location is longitude first, then latitude, joined by a comma; longitude 106.7 and
        // latitude 10.8 give "106.7,10.8".
        String locat = PhoneInformation.getInstance().getLongitude() + ","
                + PhoneInformation.getInstance().getLatitude();
        NetworkInfo2.getInstance().setLocation(locat);
        NetworkInfo2.getInstance().setTelco(
                PhoneInformation.getInstance().getTelco());
        NetworkInfo2.getInstance().setTelcoId(
                PhoneInformation.getInstance().getSimOperator());

        AppGuiManager.ensureTouchIntent();

        // initDatabase reads getActivity, so it has to follow the assignment of mActivity above.
        initDatabase();

        // Binds Preference to the app and restores the saved session before anything reads them.
        UserSession.getInstance().loadFromPreferences();

        // Message 122 continues start-up on messageHandler. It is sent right away when a graph URL
        // is known, or after fetchDomain completes when the stored URL is "0".
        final Message msg = new Message();
        // 122 tells messageHandler to apply the domain URLs and call startWhenConnected; the same
        // Message object is sent once on whichever branch below is taken.
        msg.arg1 = 122;

        // mhandle is captured so that the fetchDomain callback posts to the same handler.
        final Handler mhandle = messageHandler;

        // load the domains first when no graph url is known yet
        if (!AppUtils.isValidString(DomainConfig.getInstance().getGraphMoboUrl())) {
            // With no usable graph URL in memory, the saved domains are tried before asking the
            // server.
            DomainConfig.getInstance().loadFromPreferences();

            // The device bundle goes along as extra parameters for the domain request.
            RequestCoordinator.getInstance().setExtraParams(deviceInfoBundle);

            // A stored graph URL of "0" is treated as no domain known, so start-up waits for
            // fetchDomain before it goes on; any other stored value is used as it is.
            if ("0".equals(DomainConfig.getInstance().getGraphMoboUrl())) {
                RequestCoordinator.getInstance().fetchDomain(
                        new RequestCoordinator.ReadyCallback() {

                            @Override
                            public void onReady() {
                                // The callback posts to the same handler captured above, so
                                // start-up continues on the handler's thread whatever thread
                                // onReady arrives on.
                                mhandle.sendMessage(msg);
                            }
                        });
            } else {
                mhandle.sendMessage(msg);
            }
        } else {
            // A graph URL already in memory skips both the preference load and the fetch.
            mhandle.sendMessage(msg);
        }
    }

    /**
     * Makes sure a GCM registration id exists and then sends the game info with it, or marks the
     * send as pending until the clock offset is known.
     */
    private void registerPushNotification(final Activity activity) {
        String currentRegId = null;
        try {
            // If either check or the id lookup throws, the error is only logged and currentRegId
            // stays null, so the code below goes on to the register branch.
            GCMRegistrar.checkDevice(activity);
            GCMRegistrar.checkManifest(activity);

            currentRegId = GCMRegistrar.getRegistrationId(activity);

            // sendGameInfo stores the device token only when this custom id is non-empty.
            PhoneInformation.getInstance().setCustomId(currentRegId);
        } catch (Exception e) {
            SdkLogger.getInstance().debug("MoboSDK",
                    "PushNotificationRegister error");
        }

        Log.d("MoboSDK", "registerPushNotification, regId: " + currentRegId);
        // With no saved id, a registration is requested with the sender id read from the "gcm_id"
        // string resource, and the result arrives later through the static callback on
        // GCMIntentService.
        if (TextUtils.isEmpty(currentRegId)) {
            try {
                GCMRegistrar.register(
                        activity,
                        activity.getResources().getString(
                                activity.getResources().getIdentifier("gcm_id",
                                        "string", activity.getPackageName())));

                // The callback is assigned after register has been called; it stores the new id
                // and then follows the same send-or-defer rule as the branch with an existing id.
                GCMIntentService.onRegisterCompleted = new IPushNotificationCallback() {

                    @Override
                    public void onOK(String regId) {
                        PhoneInformation.getInstance().setCustomId(regId);
                        SdkLogger.getInstance().debug("MoboSDK",
                                "registerPushNotification: " + regId);

                        // A time offset of -2000 is used across this class to mean the NTP sync
                        // has not finished; the pending flag is cleared and the send done inside
                        // checkNtpTime once the offset is set.
                        if (MoboApi.getTimeOffset() != -2000L) {
                            sendGameInfo(gameInfo);
                        } else {
                            AppUtils.pendingSendGameInfo = true;
                        }
                    }

                    @Override
                    public void onFail(Object o) {
                        SdkLogger.getInstance().error("MoboSDK",
                                "onFail, regId: " + o);
                    }
                };
            } catch (Exception e) {
                SdkLogger.getInstance().error("MoboSDK",
                        "pushNotificationRegister Error: " + e.getMessage());
            }
        } else {
            // Same rule when an id already exists: send now if the clock is synced, otherwise
            // leave it to checkNtpTime.
            if (MoboApi.getTimeOffset() != -2000L) {
                sendGameInfo(gameInfo);
            } else {
                AppUtils.pendingSendGameInfo = true;
            }
        }
    }

    /**
     * Continues start-up only with a network connection; without one it shows a dialog whose only
     * action calls this method again, so the user can retry as often as needed.
     */
    private void startWhenConnected(final Activity activity) {
        if (AppUtils.checkConn(mActivity)) {
            // handleInformation runs before the push registration; the two do not wait for each
            // other, and the game-info send is deferred when the clock is not yet synced.
            handleInformation();
            registerPushNotification(activity);
        } else {
            // show dialog retry
            String title = activity.getResources().getString(
                    ResourceHelper.getStringId("common_title_report"));
            String button = activity.getResources().getString(
                    ResourceHelper.getStringId("error_dialog_button_try_again"));
            String content = activity
                    .getResources()
                    .getString(
                            ResourceHelper
                                    .getStringId("error_dialog_network_fail"));
            new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                    content, button, new MessageDialog.DialogListener() {

                @Override
                public void onDialogResult(MessageDialog dialog,
                                           int buttonId, int checkboxId) {
                    startWhenConnected(activity);
                }
            }).show();
        }
    }

    /**
     * Fills DeviceInfo with the device identifiers once the advertising id is known, attaches
     * tracking JSON to the report bundle, then starts the NTP check on the UI thread.
     */
    private void handleInformation() {
        try {
            String firstTimeInstall = Preference.getInstance().get("isFirstTimeInstall");
            installType = "0";
            // isFirstTimeInstall is written as "0" after the first info request succeeds or fails,
            // so installType is "1" only until that first request has finished; a missing or empty
            // preference gives "1", any stored value gives "0".
            if (firstTimeInstall != null && !firstTimeInstall.isEmpty()) {
                installType = "0";
            } else {
                installType = "1";
            }
            // Multi mode is reset here and set again from the server reply in requestLoginInfo.
            UserSession.getInstance().setMulti(false);
            // The advertising id arrives asynchronously; everything from here until checkNtpTime
            // runs inside this callback, so start-up waits for it.
            AdvertisingIdHelper.fetchAdvertisingId(mActivity, new AdvertisingIdHelper.AdvertisingIdCallback() {

                @Override
                public void onAdIdReceived(String advertisingId) {
                    SdkLogger.getInstance().debug("MoboSDK", "adv = " + advertisingId);
                    try {
                        // This id comes from the preference saved in requestLoginInfo when an
                        // earlier server reply carried an "identify-" device id.
                        DeviceInfo.getInstance().setDidCurrent(
                                Preference.getInstance().get("MoboCurrentDeviceID"));
                        // did1 joins the app prefix and the advertising id with a hyphen; prefix
                        // "abc" and id "1234" give "abc-1234".
                        DeviceInfo.getInstance().setDid1(
                                AdvertisingIdHelper.getAppPrefix(mActivity) + "-" + advertisingId);
                        DeviceInfo.getInstance().setDid2(PhoneInformation.getInstance().getDeviceId());
                        DeviceInfo.getInstance().setAndroidId(PhoneInformation.getInstance().getAndroidId());
                        DeviceInfo.getInstance().setMacAddress(PhoneInformation.getInstance().getMacAddress());
                        DeviceInfo.getInstance().setSimId(PhoneInformation.getInstance().getSimSerialNumber());
                        DeviceInfo.getInstance().setImei(PhoneInformation.getInstance().getImei());
                        DeviceInfo.getInstance().setAdvId(advertisingId);
                        DeviceInfo.getInstance().setSerialNo(Build.SERIAL);
                        // The account field is always sent as the literal "empty".
                        DeviceInfo.getInstance().setAccount("empty");

                        // The bundle is rebuilt only if it is missing; an existing one keeps the
                        // keys added earlier.
                        if (deviceInfoBundle == null) {
                            deviceInfoBundle = PhoneInformation.getInstance().buildReportBundle();
                        }

                        JSONObject pixelObj = new JSONObject();
                        JSONObject trackingInfo = new JSONObject();
                        try {
                            // The JSON carries the appsflyer_id resource as it is stored, the
                            // advertising id in upper case and, only when pixel tracking is on, a
                            // "pixel" object with the tracker's device and track ids.
                            trackingInfo.put("appsflyer_id",
                                    mActivity.getResources().getString(R.string.appsflyer_id));
                            trackingInfo.put("google_aid", DeviceInfo.getInstance().getAdvId()
                                    .toUpperCase(Locale.getDefault()));
                            if (pixelTrackingEnabled) {
                                pixelObj.put("device_id", Tracking.instance().getDeviceId());
                                pixelObj.put("track_id", Tracking.instance().getTrackId());
                                trackingInfo.put("pixel", pixelObj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // tracking_info is added before setParams so that MoboApi receives it with
                        // the rest of the bundle.
                        deviceInfoBundle.putString("tracking_info", trackingInfo.toString());
                        MoboApi.getInstance().setParams(deviceInfoBundle);

                        // checkNtpTime shows a waiting dialog, so it is posted to the UI thread
                        // whatever thread delivered this callback.
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                checkNtpTime();
                            }
                        });
                    } catch (Exception e) {
                        SdkLogger.getInstance().error("MoboSDK",
                                "handleInfomation Error: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            SdkLogger.getInstance().error("MoboSDK",
                    "handleInfomation Error: " + e.getMessage());
        }
    }

    /**
     * Syncs the clock with the server, then flushes the deferred game-info and channel updates and
     * moves on to requestLoginInfo; any failure goes to messageHandler as message 115.
     */
    private void checkNtpTime() {
        AppUtils.showWaitingDialog();
        final Message msg = new Message();
        // arg2 tells the handler why it failed: 2 when the request failed, 3 when the reply was
        // unusable.
        msg.arg1 = 115;
        MoboApi.getInstance().getNtpTime(new ResultListener<String>() {

            @Override
            public void onFail(String result) {
                AppUtils.hideWatingDialog();
                SdkLogger.getInstance().debug("MoboSDK", "ntp fail: " + result);
                Log.w("MoboSDK", "ntp fail: " + result);
                msg.arg2 = 2;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String result) {
                AppUtils.hideWatingDialog();
                SdkLogger.getInstance().debug("MoboSDK", "ntp success: " + result);
                Log.w("MoboSDK", "ntp success: " + result);
                vn.lanbevan.sdk.lib.Message m_result = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result,
                        vn.lanbevan.sdk.lib.Message.class);
                // Only result code "103" with a positive timestamp counts as success; any other
                // code, a missing reply or a timestamp of zero or less sends code 3.
                if (m_result != null && "103".equals(m_result.getCode())) {
                    ModelNTP ntp = m_result.getDataObject(ModelNTP.class);
                    if (ntp != null && ntp.getTimestamps() > 0L) {
                        // offset between server time and device time, in seconds
                        MoboApi.setTimeOffset(ntp.getTimestamps() - System.currentTimeMillis() / 1000L);
                        // Game info whose send was deferred by the GCM code, because the offset
                        // was not yet known, goes out now, and the flag is cleared.
                        if (AppUtils.pendingSendGameInfo) {
                            sendGameInfo(gameInfo);
                            AppUtils.pendingSendGameInfo = false;
                        }
                        String accessToken = UserSession.getInstance().getAccessToken();
                        // A deferred channel update is sent only when a user is logged in; the
                        // flag is cleared before the call, and the reply is ignored.
                        if (AppUtils.pendingUpdateChannel && AppUtils.isValidString(accessToken)) {
                            AppUtils.pendingUpdateChannel = false;
                            String channel = RequestInfo.getInstance().getChannel();
                            String referrer = AppUtils.referrer;
                            MoboApi.getInstance().updateChannel(channel, referrer, accessToken,
                                    new ResultListener<String>() {

                                        @Override
                                        public void onFail(String paramE) {
                                        }

                                        @Override
                                        public void onSuccess(String paramT) {
                                        }
                                    });
                        }
                        // Start-up moves on only after a good NTP reply; both failure branches
                        // stop here until the user retries.
                        requestLoginInfo();
                    } else {
                        msg.arg2 = 3;
                        messageHandler.sendMessage(msg);
                    }
                } else {
                    msg.arg2 = 3;
                    messageHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Sends device, network and install data to the server, then uses the reply to set feature
     * flags, the device id, location, kick polling and the update prompt before posting the next
     * step to messageHandler.
     */
    private void requestLoginInfo() {
        // The OTP is cleared before DeviceInfo is serialized; the value read back from DeviceInfo
        // after the reply is used with secretkey_id to decrypt the returned device id.
        DeviceInfo.getInstance().setOtp(null);
        String request_info = vn.lanbevan.sdk.lib.Message.toJson(DeviceInfo.getInstance());
        String networkInfo = vn.lanbevan.sdk.lib.Message.toJson(NetworkInfo2.getInstance());
        SdkLogger.getInstance().debug("MoboSDK", "Json di = " + request_info);
        SdkLogger.getInstance().debug("MoboSDK",
                "country_info = " + networkInfo);

        // One Message is shared by every outcome of this request: it stays arg1 114 with an error
        // code in arg2 for failures, and arg1 is changed to 116, 117 or 118 to continue.
        final Message msg = new Message();
        msg.arg1 = 114;

        long timeCT = AppUtils.getClientTime(mActivity);

        // collect fills the object before toBundle, so the bundle holds the collected values.
        BigDataInfo product = new BigDataInfo();
        product.collect();
        Log.d("MoboSDK", product.toString());
        // installType is "1" only on the first run, as set in handleInformation.
        MoboApi.getInstance().sendInformation("info", "production", installType, request_info, networkInfo, timeCT, product.toBundle(),
                new ResultListener<String>() {

                    @Override
                    public void onSuccess(String result) {
                        // Written on both success and failure, so every later start reports
                        // installType "0".
                        Preference.getInstance().save("isFirstTimeInstall", "0"); // danh
                                                                                  // dau
                                                                                  // la
                                                                                  // khong
                                                                                  // phai
                                                                                  // first_install_app
                        vn.lanbevan.sdk.lib.Message m_result = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result,
                                vn.lanbevan.sdk.lib.Message.class);

                        // An unparsable reply sends code 5, and the retry dialog calls this method
                        // again.
                        if (m_result != null) {
                            // The reply's data object replaces the shared CountryInfoHolder, which
                            // the steps below read for multi mode, device id, location, kick
                            // settings and the update link.
                            CountryInfoHolder.getInstance().setInstance(m_result.getDataObject(CountryInfoHolder.class));
                            if (CountryInfoHolder.getInstance() != null) {

                                // Feature flags come from data.options; a missing options object
                                // or a missing required flag makes applyFeatureFlags return false,
                                // which sends code 7.
                                String feature_flag_str = getOptionvalues(result);

                                boolean flag = applyFeatureFlags(feature_flag_str);
                                if (!flag) // ham apply khong thanh cong
                                {
                                    msg.arg2 = 7;
                                    messageHandler.sendMessage(msg);

                                } else // ham apply thanh cong
                                {

                                    // Multi mode is taken from the server only after the flags
                                    // have applied.
                                    UserSession.getInstance().setMulti(
                                            CountryInfoHolder.getInstance().isMulti());

                                    String deviceId = CountryInfoHolder.getInstance()
                                            .getDeviceId();
                                    // needReloadDi stays true when the server returns no device
                                    // id, so an empty id also leads to code 8 and a retry.
                                    boolean needReloadDi = true;
                                    if (!TextUtils.isEmpty(deviceId)) {
                                        String otpRand = DeviceInfo
                                                .getInstance().getOtp();
                                        String secretId = mActivity
                                                .getResources()
                                                .getString(
                                                        ResourceHelper
                                                                .getStringId("secretkey_id"));
                                        SdkLogger.getInstance().debug(
                                                "MoboSDK",
                                                "di = " + deviceId);
                                        // The server id is decrypted with the OTP and the app's
                                        // secret id; an empty result counts as a failed
                                        // decryption.
                                        deviceId = SecurityUtils
                                                .decryptDeviceId(
                                                        deviceId, otpRand,
                                                        secretId);
                                        SdkLogger.getInstance().debug(
                                                "MoboSDK",
                                                "Decrypt di = " + deviceId);

                                        if (!TextUtils.isEmpty(deviceId)) {
                                            // A usable id also sets up a Logger for it with the
                                            // current SDK version.
                                            new Logger(deviceId,
                                                    AppUtils.getSdkVersion());
                                            needReloadDi = false;
                                        } else {
                                            // fall back to the local device id after 5 failed tries
                                            if (counter == 5) {
                                                deviceId = DeviceInfo
                                                        .getInstance()
                                                        .getDid2();
                                                counter = 0;
                                                needReloadDi = false;
                                            } else {
                                                needReloadDi = true;
                                            }

                                            counter++;
                                        }
                                    }

                                    // Code 8 shows the retry dialog, which calls requestLoginInfo
                                    // again.
                                    if (needReloadDi) {
                                        msg.arg2 = 8;
                                        messageHandler.sendMessage(msg);
                                    } else {
                                        // Ids with the "identify-" prefix are saved so
                                        // handleInformation sends them as didCurrent on the next
                                        // start.
                                        if (deviceId
                                                .startsWith("identify-")) {
                                            Preference.getInstance()
                                                    .save("MoboCurrentDeviceID",
                                                            deviceId);
                                        }

                                        // The chosen id goes to RequestInfo and into the bundle,
                                        // and location is added too, before the bundle is handed
                                        // to MoboApi again.
                                        RequestInfo.getInstance()
                                                .setDeviceId(deviceId);

                                        if (deviceInfoBundle == null) {
                                            deviceInfoBundle = PhoneInformation.getInstance()
                                                    .buildReportBundle();
                                        }

                                        deviceInfoBundle.putString("device_id",
                                                deviceId);

                                        SdkLogger.getInstance().debug(
                                                "MoboSDK",
                                                "lcation = "
                                                        + CountryInfoHolder
                                                                .getInstance()
                                                                .getLocation());
                                        deviceInfoBundle.putString("location",
                                                CountryInfoHolder.getInstance()
                                                        .getLocation());

                                        RequestInfo.getInstance()
                                                .setLocation(
                                                        CountryInfoHolder.getInstance()
                                                                .getLocation());

                                        MoboApi.getInstance().setParams(
                                                deviceInfoBundle);

                                        // Without kick settings the poll stays off; the 60-second
                                        // default only matters when a kick object exists.
                                        boolean isKick = false;
                                        int delayTime = 60 * 1000;

                                        if (CountryInfoHolder.getInstance()
                                                .getKickUser() != null) {
                                            isKick = CountryInfoHolder
                                                    .getInstance()
                                                    .getKickUser()
                                                    .isStatus();
                                            // The server duration is in seconds: a duration of 30
                                            // becomes 30000 ms between polls.
                                            delayTime = CountryInfoHolder
                                                    .getInstance()
                                                    .getKickUser()
                                                    .getDuration() * 1000;
                                        }

                                        Log.d("MoboSDK",
                                                String.valueOf(delayTime));
                                        // tien hanh kick user
                                        final int time = delayTime;
                                        // The runnable keeps itself going: each run removes its
                                        // own pending copy and posts itself again after time ms,
                                        // so at most one copy of it waits at a time.
                                        final Runnable okRunnable = new Runnable() {

                                            public void run() {
                                                try {
                                                    mainHandler
                                                            .removeCallbacks(this);
                                                    mainHandler
                                                            .postDelayed(
                                                                    this,
                                                                    time);

                                                    Log.d("MoboSDK", "kick");

                                                    // A poll sends no request unless a user is logged
                                                    // in, game info is set and the activity is not
                                                    // paused, but it still reschedules itself.
                                                    if (!TextUtils
                                                            .isEmpty(UserSession
                                                                    .getInstance()
                                                                    .getAccessToken())
                                                            && !TextUtils
                                                                    .isEmpty(gameInfo)
                                                            && !paused) {
                                                        MoboApi.getInstance()
                                                                .kickUser(
                                                                        UserSession
                                                                                .getInstance()
                                                                                .getAccessToken(),
                                                                        gameInfo,
                                                                        new ResultListener<String>() {

                                                                            @Override
                                                                            public void onSuccess(
                                                                                    String arg0) {
                                                                                // An unparsable kick reply is ignored, and the next
                                                                                // poll tries again.
                                                                                vn.lanbevan.sdk.lib.Message m_result = vn.lanbevan.sdk.lib.Message
                                                                                        .fromJson(
                                                                                                arg0,
                                                                                                vn.lanbevan.sdk.lib.Message.class);
                                                                                Log.d("MoboSDK",
                                                                                        arg0);

                                                                                if (m_result == null) {
                                                                                    return;
                                                                                }

                                                                                // Code "600012" sends message 123 with arg2 0, whose
                                                                                // dialog only exits the game; "600013" sends arg2 1,
                                                                                // whose dialog offers to continue or exit; any other
                                                                                // code shows nothing.
                                                                                Message msg = new Message();
                                                                                msg.arg1 = 123;

                                                                                if ("600012"
                                                                                        .equals(m_result
                                                                                                .getCode())) {
                                                                                    msg.obj = m_result
                                                                                            .getMessage();
                                                                                    msg.arg2 = 0;
                                                                                    messageHandler
                                                                                            .sendMessage(msg);
                                                                                } else if ("600013"
                                                                                        .equals(m_result
                                                                                                .getCode())) {
                                                                                    msg.obj = m_result
                                                                                            .getMessage();
                                                                                    msg.arg2 = 1;
                                                                                    messageHandler
                                                                                            .sendMessage(msg);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFail(
                                                                                    String arg0) {
                                                                                Log.d("MoboSDK",
                                                                                        arg0);
                                                                            }
                                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };

                                        // The first poll happens only after one full delay, and
                                        // only when the server turned kicking on.
                                        if (isKick) {
                                            mainHandler
                                                    .removeCallbacks(okRunnable);
                                            mainHandler.postDelayed(okRunnable,
                                                    delayTime);
                                        }

                                        // day message ve thread chinh

                                        if ("600002"
                                                .equals(m_result.getCode())) {
                                            // Code "600002" with both a link and a message opens
                                            // the update dialog of message 117, which has a cancel
                                            // button; without both it continues straight to
                                            // message 116.
                                            if (CountryInfoHolder
                                                    .getInstance().getLink() != null
                                                    && !TextUtils
                                                            .isEmpty(CountryInfoHolder
                                                                    .getInstance()
                                                                    .getLink())
                                                    && CountryInfoHolder
                                                            .getInstance()
                                                            .getMessage() != null
                                                    && !TextUtils
                                                            .isEmpty(CountryInfoHolder
                                                                    .getInstance()
                                                                    .getMessage())) {
                                                // The shared Message is switched from arg1 114 to
                                                // 117, and the CountryInfoHolder travels in obj so
                                                // the handler can read the link and message.
                                                msg.arg1 = 117;
                                                msg.obj = CountryInfoHolder
                                                        .getInstance();
                                                messageHandler
                                                        .sendMessage(msg);
                                            } else {
                                                // Every continue path clears isUpdateLinkOpened
                                                // before checkLoginAndShowMenu runs.
                                                AppUtils.isUpdateLinkOpened = false;
                                                // restart
                                                // checkLoginAndShowMenu
                                                msg.arg1 = 116;
                                                messageHandler
                                                        .sendMessage(msg);
                                            }

                                        } else if ("600001"
                                                .equals(m_result.getCode())) {
                                            // Code "600001" with a link and a message opens the
                                            // dialog of message 118, which has only an OK button;
                                            // without both it also continues to 116.
                                            if (CountryInfoHolder
                                                    .getInstance().getLink() != null
                                                    && !TextUtils
                                                            .isEmpty(CountryInfoHolder
                                                                    .getInstance()
                                                                    .getLink())
                                                    && CountryInfoHolder
                                                            .getInstance()
                                                            .getMessage() != null
                                                    && !TextUtils
                                                            .isEmpty(CountryInfoHolder
                                                                    .getInstance()
                                                                    .getMessage())) {
                                                msg.obj = CountryInfoHolder
                                                        .getInstance();
                                                msg.arg1 = 118;
                                                messageHandler
                                                        .sendMessage(msg);
                                            } else {
                                                // restart
                                                // checkLoginAndShowMenu
                                                AppUtils.isUpdateLinkOpened = false;
                                                msg.arg1 = 116;
                                                messageHandler
                                                        .sendMessage(msg);
                                            }

                                        } else {
                                            // restart checkLoginAndShowMenu
                                            AppUtils.isUpdateLinkOpened = false;
                                            // Any other result code continues straight to the
                                            // login check.
                                            msg.arg1 = 116;
                                            messageHandler.sendMessage(msg);
                                        }

                                    }

                                }
                            }

                            else {
                                // A null CountryInfoHolder after the reply is reported as invalid
                                // data, code 5.
                                msg.arg2 = 5;
                                messageHandler.sendMessage(msg);
                            }
                        }

                        else {
                            msg.arg2 = 5;
                            messageHandler.sendMessage(msg);
                        }

                    }

                    @Override
                    public void onFail(String arg0) {
                        // Failure still marks the install as seen, then code 4 shows the retry
                        // dialog.
                        Preference.getInstance().save("isFirstTimeInstall",
                                "0"); // danh dau la khong phai first_install_app
                        SdkLogger.getInstance().error("MoboSDK",
                                "information onFail: " + arg0);

                        msg.arg2 = 4;
                        messageHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Last start-up step: a stored user id and access token resume the session through
     * doAuthorize(true, true); otherwise, if runMoboSDK asked for it, the SSO login is started
     * once.
     */
    private void checkLoginAndShowMenu() {
        final boolean isLogin = !TextUtils
                .isEmpty(UserSession.getInstance().getUserId())
                && !TextUtils.isEmpty(UserSession.getInstance().getAccessToken());

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isLogin) {

                    AppGuiManager.getInstance()
                            .doAuthorize(true, true);
                } else {
                    // The flag is cleared before the login, so a later message 116, such as after
                    // cancelling the update dialog, does not start a second login.
                    if (ssoLoginPending) {
                        ssoLoginPending = false;
                        loginMoboSDKSSO(mActivity);
                    }
                }
            }
        });
    }

    /**
     * Static handler built with a callback when the class loads, so messages run on the Looper of
     * the loading thread; it dispatches on arg1, treats no value as unknown and returns true for
     * every message.
     */
    private static Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Every message reads the dialog title from the current activity, so getActivity must
            // not be null by the time any message arrives.
            Activity activity = MoboSDK.getInstance().getActivity();

            String title = activity.getResources().getString(
                    ResourceHelper.getStringId("common_title_report"));

            // 122: apply the domain URLs to MoboApi, the event library, Payment and SdkLogger,
            // then continue with startWhenConnected.
            if (msg.arg1 == 122) {
                MoboApi.getInstance().setParams(
                        instance.deviceInfoBundle);
                MoboApi.setUrl(DomainConfig.getInstance()
                        .getGraphMoboUrl());

                AppUtils.setLogSdkUrl(DomainConfig
                        .getInstance().getLogSdkUrl());

                // The instance is passed as the notifier, so the event library reports to doAction
                // through onSdkNotify.
                MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME(
                        DomainConfig.getInstance()
                                .getServiceUrl(),
                        instance);

                // set domain for payment
                Payment.getInstance().setDomainName(
                        DomainConfig.getInstance()
                                .getPaymentServiceUrl(),
                        DomainConfig.getInstance()
                                .getPaymentMopayUrl(),
                        DomainConfig.getInstance()
                                .getGraphMoboUrl(), instance);

                SdkLogger.getInstance().setDomainURL(
                        DomainConfig.getInstance()
                                .getLogSdkUrl());

                SdkLogger.getInstance().debug(
                        "MoboSDK",
                        "Channel link = "
                                + instance.deviceInfoBundle
                                        .getString("channel"));

                // tiep tuc luong thuc thi
                instance.startWhenConnected(mActivity);
            }

            else if (msg.arg1 == 114) {
                // 114: requestLoginInfo failed; the dialog shows "[ code ] " before the
                // error_entry text, so arg2 8 gives "[ 8 ] " and that text, and its button calls
                // requestLoginInfo again.
                String report = title;
                String button = activity.getResources().getString(
                        ResourceHelper
                                .getStringId("error_dialog_button_try_again"));
                String content = "[ " + String.valueOf(msg.arg2) + " ] "
                        + activity.getResources().getString(ResourceHelper.getStringId("error_entry"));

                new MessageDialog(MoboSDK.getInstance().getActivity(),
                        report, content, button, new MessageDialog.DialogListener() {

                    @Override
                    public void onDialogResult(MessageDialog dialog,
                                               int buttonId, int checkboxId) {
                        instance.requestLoginInfo();
                    }
                }).show();

                // The log names the code; code 4 and any code not listed here fall into the last
                // branch.
                if (msg.arg2 == 8) {
                    SdkLogger.getInstance().debug("MoboSDK",
                            "Devide id return from Init api return empty or unable decrypt this devide id [code = 8]");
                } else if (msg.arg2 == 5) {
                    SdkLogger.getInstance().debug("MoboSDK",
                            "Init API return invalid data [code = 5]");
                } else if (msg.arg2 == 7) {
                    SdkLogger.getInstance().debug("MoboSDK",
                            "Init Me Menu Button fail");
                } else {
                    SdkLogger.getInstance().debug("MoboSDK",
                            "Init API return fail [code = 4]");
                }

            }

            else if (msg.arg1 == 115) {
                // 115: the NTP step failed; arg2 is 2 or 3.
                String errorLog = "call loop ntp " + msg.arg2;
                SdkLogger.getInstance().debug("MoboSDK", errorLog);

                // Both NTP error codes also notify doAction with code -4, which fetches the
                // domains again while the dialog waits for the user to retry.
                if (msg.arg2 == 3 || msg.arg2 == 2) {
                    instance.onSdkNotify("LoginSDK",
                            -4, "");
                }

                // The retry button calls checkNtpTime again, which shows the waiting dialog and
                // starts a new request.
                String report = title;
                String button = activity
                        .getResources()
                        .getString(
                                ResourceHelper
                                        .getStringId("error_dialog_button_try_again"));
                String content = "[ " + String.valueOf(msg.arg2) + " ] "
                        + activity.getResources().getString(ResourceHelper.getStringId("error_entry"));

                new MessageDialog(MoboSDK.getInstance().getActivity(),
                        report, content, button, new MessageDialog.DialogListener() {

                    @Override
                    public void onDialogResult(MessageDialog dialog,
                                               int buttonId, int checkboxId) {
                        instance.checkNtpTime();
                    }
                }).show();

                if (msg.arg2 == 3) {
                    SdkLogger
                            .getInstance()
                            .debug("MoboSDK",
                                    "Ntp API return invalid data [code = 3]");
                } else {
                    SdkLogger.getInstance().debug("MoboSDK",
                            "Ntp API return fail [code = 2]");
                }

            }

            else if (msg.arg1 == 116) {
                // 116: continue with the login check.
                instance.checkLoginAndShowMenu();
            }

            else if (msg.arg1 == 117) {
                // 117: update dialog with OK and cancel; OK opens the link in a viewer and leaves
                // the dialog up, and cancel dismisses it, clears the flag and posts 116 so
                // start-up goes on.
                AppGuiManager.getInstance().hideMebtn();

                CountryInfoHolder countryInfo = null;
                countryInfo = (CountryInfoHolder) msg.obj;

                final String linkUri = countryInfo.getLink();
                final String a1 = mActivity
                        .getResources()
                        .getString(
                                ResourceHelper
                                        .getStringId("UpdateVersion_dialog_button_ok"));
                String btnCancel = mActivity
                        .getResources()
                        .getString(
                                ResourceHelper
                                        .getStringId("UpdateVersion_dialog_button_cancel"));
                AppGuiManager.getInstance().ShowActionDiaLog(title,
                        countryInfo.getMessage(), a1, btnCancel,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The flag records that the update link was opened; each continue
                                // path in requestLoginInfo resets it.
                                if (linkUri != null) {
                                    mActivity.startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                                    .parse(linkUri)));
                                    AppUtils.isUpdateLinkOpened = true;
                                }
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppGuiManager.dialog.dismiss();
                                AppUtils.isUpdateLinkOpened = false;

                                Message msg = new Message();
                                msg.arg1 = 116;
                                messageHandler.sendMessage(msg);
                            }
                        });

            }

            else if (msg.arg1 == 118) {
                // 118: the same dialog with only OK, so no path from it posts 116 and start-up
                // does not go past it.
                AppGuiManager.getInstance().hideMebtn();

                CountryInfoHolder countryInfo = null;
                countryInfo = (CountryInfoHolder) msg.obj;

                final String linkUri = countryInfo.getLink();
                final String a1 = mActivity
                        .getResources()
                        .getString(
                                ResourceHelper.getStringId("UpdateVersion_dialog_button_ok"));
                AppGuiManager.getInstance().ShowForceActionDiaLog(title,
                        countryInfo.getMessage(), a1,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkUri != null) {
                                    mActivity.startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                                    .parse(linkUri)));
                                    AppUtils.isUpdateLinkOpened = true;
                                }
                            }
                        });
            }

            else if (msg.arg1 == 120) {
                // 120: dialog showing the CountryInfoHolder message whose only button calls
                // requestLoginInfo again.
                CountryInfoHolder countryInfo = (CountryInfoHolder) msg.obj;
                String button = mActivity
                        .getResources()
                        .getString(
                                ResourceHelper.getStringId("UpdateVersion_dialog_button_ok"));
                AppGuiManager.getInstance().ShowForceActionDiaLog(title,
                        countryInfo.getMessage(), button,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                instance.requestLoginInfo();
                            }
                        });
            }

            else if (msg.arg1 == 119) {
                // 119: a tracking step from moboTracking; the bundle is rebuilt and applied first
                // so the tracking request carries current device data.
                instance.deviceInfoBundle = PhoneInformation.getInstance()
                        .buildReportBundle();

                MoboApi.getInstance().setParams(instance.deviceInfoBundle);

                // Without a usable graph URL the domains are loaded or fetched as in initSdk, and
                // a new 119 message is posted to try again.
                if (!AppUtils.isValidString(DomainConfig.getInstance().getGraphMoboUrl())) {
                    DomainConfig.getInstance().loadFromPreferences();
                    final Message msg2 = new Message();
                    msg2.arg1 = 119;
                    RequestCoordinator.getInstance().setExtraParams(instance.deviceInfoBundle);

                    if ("0".equals(DomainConfig.getInstance()
                            .getGraphMoboUrl())) {
                        RequestCoordinator.getInstance().fetchDomain(
                                new RequestCoordinator.ReadyCallback() {

                                    @Override
                                    public void onReady() {
                                        messageHandler.sendMessage(msg2);
                                    }
                                });
                    } else {
                        messageHandler.sendMessage(msg2);
                    }
                } else {
                    // With a graph URL known, MoboApi is pointed at it and the step number from
                    // arg2 is reported; the result is ignored.
                    MoboApi.setUrl(DomainConfig.getInstance().getGraphMoboUrl());
                    // track
                    MoboApi.getInstance().trackStep(msg.arg2, new ResultListener<String>() {

                        @Override
                        public void onSuccess(String paramT) {

                        }

                        @Override
                        public void onFail(String paramE) {

                        }
                    });
                }
            }

            else if (msg.arg1 == 123) {
                // 123: kick-poll result; obj holds the server message and arg2 picks the dialog.
                String content = (String) msg.obj;

                String button;
                String report;
                // arg2 0: forced dialog whose button exits the game, shown only when no other
                // AppGuiManager dialog is showing, so repeated polls do not stack dialogs.
                if (msg.arg2 == 0) // user bi banned
                {
                    button = mActivity.getResources().getString(
                                    R.string.UpdateVersion_dialog_button_ok);

                    report = title;

                    if (AppGuiManager.dialog == null
                            || !AppGuiManager.dialog.isShowing()) {
                        AppGuiManager.getInstance()
                                .hideMebtn();

                        AppGuiManager
                                .getInstance()
                                .ShowForceActionDiaLog(
                                        report,
                                        content,
                                        button,
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    View v) {
                                                AppGuiManager.dialog
                                                        .dismiss();
                                                AppUtils.exitGame();
                                            }
                                        });
                    }

                } else // user het block va nhan duoc noi dung message noi can
                       // show
                {
                    // arg2 1: dialog with continue, which dismisses it and shows the me button
                    // again, and exit, which exits the game; it too is skipped while another
                    // dialog is showing.
                    if (AppGuiManager.dialog == null
                            || !AppGuiManager.dialog.isShowing()) {
                        AppGuiManager.getInstance()
                                .hideMebtn();

                        button = mActivity
                                .getResources()
                                .getString(
                                        ResourceHelper
                                                .getStringId("continue_btn"));
                        String btnCancel = mActivity
                                .getResources()
                                .getString(
                                        ResourceHelper
                                                .getStringId("exit_btn"));

                        report = title;
                        AppGuiManager
                                .getInstance()
                                .ShowActionDiaLog(
                                        report,
                                        content,
                                        button,
                                        btnCancel,
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    View v) {
                                                AppGuiManager.dialog
                                                        .dismiss();
                                                AppGuiManager
                                                        .getInstance()
                                                        .showMebtn();
                                            }
                                        }, new View.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    View v) {
                                                AppGuiManager.dialog
                                                        .dismiss();
                                                AppUtils.exitGame();
                                            }
                                        });
                    }

                }
            }

            // Returning true marks every message as handled, including any arg1 not matched above.
            return true;
        }
    });

    public DAOSession getDaoSession() {
        return daoSession;
    }

    public SdkConnectionHelper getAgp() {
        return sdkConnection;
    }

    /**
     * Opens or creates the "sdk-db" database through the generated helper and keeps one DAO
     * session for the chat code.
     */
    private void initDatabase() {
        DAOMaster.DevOpenHelper helper = new DAOMaster.DevOpenHelper(getActivity(), "sdk-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DAOMaster mDaoMaster = new DAOMaster(db);
        daoSession = mDaoMaster.newDefaultSession();
    }

    /**
     * Static, so failed device-id decryptions keep counting across every requestLoginInfo retry
     * until a fallback resets it.
     */
    private static int counter = 0;
    /**
     * Guards the AppsFlyer setup shared by onCreate and onStart; it stays false if key decryption
     * or sending throws, so the next of those calls tries again.
     */
    private boolean appsFlyerStarted = false ;

    /**
     * Opens the payment dialog on the main thread; the call is dropped while a payment is already
     * open or a layer is showing.
     */
    public void callPayment() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {

            public void run() {
                if (!AppUtils.isPaymentOpen
                        && !LayerBase.showLayerFlag) {
                    SdkLogger.getInstance().debug("MoboSDK",
                            "Call Payment");

                    // hide
                    AppGuiManager.getInstance()
                            .hideMebtnOnPause();
                    // The flag is set before the dialog opens; doAction clears it when the payment
                    // module reports codes 0, 1, 2, 104 or 106 and sets it again for any other
                    // code.
                    AppUtils.isPaymentOpen = true;

                    Payment.getInstance()
                            .openPaymentDialog(
                                    mActivity,
                                    MoboSDK
                                            .getInstance()
                                            .getInfoGame(),
                                    MoboSDK
                                            .getInstance());
                }
            }
        });

    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Only stores the value; sendGameInfo also passes it to MTSDK, the push token store and chat.
     */
    public static void setGameInfo(String gameInfo1) {
        gameInfo = gameInfo1;
    }

    /**
     * Returns true for the back key, so the host treats it as handled, and false for every other
     * key.
     */
    public boolean onBack(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    /**
     * Both me-button methods do nothing until an activity is known.
     */
    public void hideMebutton() {
        if (MoboSDK.getInstance().getActivity() != null) {
            AppGuiManager.getInstance().hideMebtn();
        }
    }

    public void showMeButton() {
        if (MoboSDK.getInstance().getActivity() != null) {
            AppGuiManager.getInstance().showMebtn();
        }

    }

    /**
     * Returns bugFlag, which starts as true.
     */
    public boolean isBugFlag() {
        return bugFlag;
    }

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause.
     */
    private ReceiverNetworkConnectStateForConnectSmartFox networkReceiver = new ReceiverNetworkConnectStateForConnectSmartFox();

    private boolean bugFlag = true;

    /**
     * Resets everything tied to the logged-in user: session, chat settings, chat connection, game
     * info and the Facebook login; the login listener is told last.
     */
    private void clearData() {
        // clear user_id, access_token
        UserSession.getInstance().clearUserInfo();

        // Remove sharedPreferences for ChatSettings
        ChatSettings.getInstance().setCurrentChatUserId("");
        ChatSettings.getInstance().setSessionKey("");
        ChatSettings.getInstance().setJoinedRoom(false);
        ChatSettings.getInstance().setJoinedZone(false);
        ChatSettings.getInstance().setConnected(false);

        // After a logout, need-login is set so the chat code logs in again.
        ChatSettings.getInstance().setNeedLogin(true); // after logout, chatsettings set true

        // Close smart fox
        SmartfoxService.close();
        // The chat connection is closed before the chat cache is saved.
        ChatDatabase.getInstance().persistAll();

        // Reset current user info
        setGameInfo("");

        // Close event network
        if (sdkConnection != null) {
            sdkConnection.disconnect();
        }

        // Logout from facebook

        FacebookLogin.logout();
        // the game hears of it, as after AppUtils' logout
        getOnLoginListener().onLogoutListener();
    }

    /**
     * Logs out on the server and then resets local data whether the call succeeded or failed,
     * without showing a login form.
     */
    private void clearSession() {
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                MoboApi.getInstance().logout(UserSession.getInstance().getAccessToken(),
                        new ResultListener<String>() {

                    @Override
                    public void onSuccess(String paramT) {
                        // reset datas
                        clearData();
                        AppGuiManager.getInstance()
                                .hideMebtnOnPause();
                    }

                    @Override
                    public void onFail(String paramE) {
                        // reset datas
                        clearData();
                        AppGuiManager.getInstance()
                                .hideMebtnOnPause();
                    }
                });
            }
        });
    }

    /**
     * Logs out; when the sdk_mobo_logout_without_form_flag resource reads "true" (any case) only
     * the session is cleared, otherwise the phone-input layer is shown after the reset.
     */
    public void logout() {
        Boolean flagClearSession = false;
        try {
            flagClearSession = Boolean.parseBoolean(getInstance()
                    .getActivity().getString(
                            ResourceHelper
                                    .getStringId("sdk_mobo_logout_without_form_flag")));
        } catch (Exception e) {
            flagClearSession = false;
        }

        if (flagClearSession) {
            clearSession();
        } else {
            // post to runUI Thread
            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    MoboApi.getInstance().logout(
                            UserSession.getInstance().getAccessToken(),
                            new ResultListener<String>() {

                                @Override
                                public void onSuccess(String paramT) {
                                    // reset datas
                                    clearData();

                                    // The layer is posted to the UI thread because the logout
                                    // reply may arrive on another thread; the same happens on
                                    // failure, which is also logged.
                                    MoboSDK.getInstance()
                                            .getActivity()
                                            .runOnUiThread(
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            AppGuiManager
                                                                    .getInstance()
                                                                    .showLayer(
                                                                            new LayerInputPhone(
                                                                                    mActivity));
                                                        }
                                                    });
                                }

                                @Override
                                public void onFail(String paramE) {
                                    // reset datas
                                    clearData();

                                    MoboSDK.getInstance()
                                            .getActivity()
                                            .runOnUiThread(
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            AppGuiManager
                                                                    .getInstance()
                                                                    .showLayer(
                                                                            new LayerInputPhone(
                                                                                    mActivity));
                                                        }
                                                    });
                                    SdkLogger.getInstance().error("MoboSDK",
                                            "logout onFail: " + paramE);
                                }
                            });
                }
            });
        }

    }

    /**
     * A configuration change applies the chosen language again and refreshes the request
     * parameters.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        applyLanguage();
    }

    /**
     * Sets up the activity-scoped helpers and the ad and attribution trackers; each tracker setup
     * has its own try, so one failing does not stop the others, and pixel tracking is turned on
     * only when both of its resources are set.
     */
    public void onCreate(Activity activity) {
        mActivity = activity;
        ResourceHelper.setContext(mActivity.getApplicationContext());

        sdkConnection = new SdkConnectionHelper(activity);

        FacebookSdk.sdkInitialize(activity);

        // When the language was already set up, the saved language code is applied again.
        if (!AppGuiManager.getInstance().initLanguageIfNeeded()) {
            int languageCode = AppGuiManager.getInstance().getLanguageCode();
            AppGuiManager.getInstance().changeLanguage(languageCode);
        }

        // reset main dialog
        AppGuiManager.getInstance().resetMainDialog();

        // init appsflyer
        if(!appsFlyerStarted) {
        	// The key is decrypted from a resource before AppsFlyer gets it; appsFlyerStarted is
        	// set only after sendTracking returns.
        	Log.d("SdkDebug", "mSentAppsfyer");
	        try {
	            // get decrypt key
	            String decryptKey = SecurityUtils.decrypt(mActivity.getResources()
	                    .getString(R.string.appsflyer_id));
	
	            // init appsfyer developer key
	            AppsFlyerLib.setAppsFlyerKey(decryptKey);
	            AppsFlyerLib.sendTracking(mActivity.getApplicationContext());
	            appsFlyerStarted = true;
	        } catch (Exception e) {
	            SdkLogger.getInstance().error("MoboSDK",
	                    "onCreate Error: " + e.toString());
	        }
        }

        // Reports an AdWords conversion from three string resources; the final false marks it as
        // not repeatable.
        try {
            String converstionId = mActivity
                    .getResources()
                    .getString(
                            ResourceHelper
                                    .getStringId("ads_converstionId"));
            String label = mActivity.getResources().getString(
                    ResourceHelper.getStringId("ads_label"));
            String value = mActivity.getResources().getString(
                    ResourceHelper.getStringId("ads_value"));

            AdWordsConversionReporter.reportWithConversionId(
                    mActivity.getApplicationContext(), converstionId, label,
                    value, false);
        } catch (Exception e) {
            SdkLogger.getInstance().error("MoboSDK",
                    "onCreate Error: " + e.toString());
        }

        // facebook
        try {
            String appId = mActivity.getResources().getString(
                    ResourceHelper.getStringId("app_id"));
            // Activates Facebook app events with the app_id resource.
            AppEventsLogger.activateApp(mActivity.getApplicationContext(),
                    appId);
        } catch (Exception e) {
            SdkLogger.getInstance().error("MoboSDK",
                    "onCreate Error: " + e.toString());
        }

        // Init pixel
        String pixel_app = MoboSDK.mActivity.getResources().getString(ResourceHelper.getStringId("pixel_app"));
        String pixel_key = MoboSDK.mActivity.getResources().getString(ResourceHelper.getStringId("pixel_key"));
        if (!TextUtils.isEmpty(pixel_app) && !TextUtils.isEmpty(pixel_key)) {
            Log.d("MoboSDK", "---------- PixelTracking ----------");
            // The extra parameters name the app's channel; channel "abc" gives "channel=abc".
            String ext = "channel=" + AppConfig.getInstance(mActivity).getChannel();

            pixelTrackingEnabled = true;
            Tracking.instance().onCreate(MoboSDK.mActivity);
            Tracking.instance().setTrackingDomain(MoboSDK.mActivity.getResources().getString(ResourceHelper.getStringId("pixel_tracking_domain")));
            Tracking.instance().init(pixel_app, pixel_key, ext);
            Tracking.instance().trackingInstall();

            // When a deferred app link arrives and pixel tracking is still on, its native URL is
            // passed to the pixel tracker as referrer.
            AppLinkData.fetchDeferredAppLinkData(mActivity.getApplicationContext(),
                    new AppLinkData.CompletionHandler() {

                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            // pass the deferred app link url to pixel tracking as referrer
                            if (appLinkData != null && pixelTrackingEnabled) {
                                Bundle bundle = appLinkData.getArgumentBundle();
                                String app_link = (String) bundle.getString("com.facebook.platform.APPLINK_NATIVE_URL");
                                Tracking.instance().setReferrer(app_link);
                            }
                        }
                    });

        } else {
            Log.d("MoboSDK", "pixel_app or pixel_key empty!!!");
            pixelTrackingEnabled = false;
        }
    }

    /**
     * Releases dialogs, the chat connection and pixel tracking, then kills the app's own process,
     * so nothing the host runs after this call takes effect.
     */
    public void onDestroy() {
        SdkLogger.getInstance().debug("MoboSDK", "~~> onDestroy");

        AppGuiManager.getInstance().destroyDialog();

        SmartfoxService.close();

        if (pixelTrackingEnabled) {
            Tracking.instance().onDestroy();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Marks the activity paused, which stops kick requests, hides the SDK's overlay UI, closes
     * chat and stops listening for network changes.
     */
    public void onPause() {
        paused = true;

        SdkLogger.getInstance().debug("MoboSDK", "~~> onPause");
        // tat log window
        LogWindowManager.getInstance().stopLogService();

        // hide all service
        AppGuiManager.getInstance().hideMebtnOnPause();
        AppGuiManager.getInstance().stopTouchService();

        // disconnect smart fox
        SmartfoxService.close();

        // Chat will need to log in again when onResume reconnects it.
        ChatSettings.getInstance().setNeedLogin(true);

        // unregister network receiver
        unregisterNetworkReceiver();

        METouchService.touchState = METouchService.touchState;

        SdkLogger.getInstance().warning("MoboSDK", String.valueOf(AppUtils.isPaymentOpen));

        if (pixelTrackingEnabled) {
            Tracking.instance().onPause();
        }
    }

    /**
     * Undoes onPause: unpauses the kick poll, reconnects chat when allowed, shows the me button
     * when its state allows, listens for network changes and applies the language again.
     */
    public void onResume() {
        paused = false;

        SdkLogger.getInstance().debug("MoboSDK", "~~> onResume");

        if (AppGuiManager.menuPopupView != null) {
            AppGuiManager.menuPopupView.refreshGameTab();
        }

        boolean isShowWindown = false;
        // Chat reconnects only for a logged-in user with both chat and GM on, 500 ms after resume.
        if (UserSession.getInstance().isLoggedIn()
                && NotificationSettings.getInstance().isChat()
                && NotificationSettings.getInstance().isGm()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SmartfoxService.reconnect();
                }
            }, 500);
        }

        // The me button may be shown only when no AppGuiManager dialog exists or it is not
        // showing.
        if ((AppGuiManager.dialog == null)
                || (AppGuiManager.dialog != null && !(AppGuiManager.dialog
                        .isShowing()))) {
            isShowWindown = true;
        }

        // touchState 2 is the only state in which onResume shows the me button.
        if (METouchService.touchState == 2 && isShowWindown) {
            AppGuiManager.getInstance().showMebtn();
        }

        // register network receiver
        registerNetworkReceiver();

        // update language
        if (mActivity != null) {
            applyLanguage();

            if (pixelTrackingEnabled) {
                Tracking.instance().onResume();
            }
        }
    }

    /**
     * Does nothing until an activity is known; otherwise it connects the helper, starts Google
     * Analytics and runs the AppsFlyer setup if onCreate did not complete it.
     */
    public void onStart() {
        if (mActivity != null) {
            SdkLogger.getInstance().debug("MoboSDK", "~~> onStart");

            if (sdkConnection != null) {
                sdkConnection.connect();
            }

            // log-start date - in google analytics
            try {
                EasyTracker.getInstance(mActivity).activityStart(mActivity);
            } catch (Exception e) {
                SdkLogger.getInstance().error("MoboSDK",
                        "onStart Error: " + e.getMessage());
            }

            // init appsflyer
        	if(!appsFlyerStarted) {
                try {
                    // get decrypt key
                    String decryptKey = SecurityUtils.decrypt(mActivity
                            .getResources()
                            .getString(R.string.appsflyer_id));

                    // init appsfyer developer key
                    AppsFlyerLib.setAppsFlyerKey(decryptKey);
                    AppsFlyerLib.sendTracking(mActivity.getApplicationContext());
                    appsFlyerStarted = true;
                } catch (Exception e) {
                    SdkLogger.getInstance().error("MoboSDK",
                            e.toString());
                }
        	}

            if (pixelTrackingEnabled) {
                Tracking.instance().onStart();
            }
        }
    }

    /**
     * Every module notification goes through doAction.
     */
    @Override
    public void onSdkNotify(String module, int code, String msg) {
        doAction(module, code, msg);
    }

    /**
     * Closes chat and saves its cache, disconnects the helper, hides the overlay and stops Google
     * Analytics and pixel tracking for this activity.
     */
    public void onStop() {

        // disconnect smart fox
        SmartfoxService.close();
        ChatDatabase.getInstance().persistAll();

        // Close event network
        if (sdkConnection != null) {
            sdkConnection.disconnect();
        }

        AppGuiManager.getInstance().hideMebtnOnPause();
        AppGuiManager.getInstance().stopTouchService();

        SdkLogger.getInstance().debug("MoboSDK", "~~> onStop");

        // ga
        try {
            EasyTracker.getInstance(mActivity).activityStop(mActivity);
        } catch (Exception e) {
            SdkLogger.getInstance().error(
                    "MoboSDK",
                    "onStop error: " + e.getMessage());
        }

        if (pixelTrackingEnabled) {
            Tracking.instance().onStop();
        }
    }

    /**
     * Handles notifications from the SDK modules; an empty or null module name is ignored, code -4
     * from any module fetches the domains again, and the rest is split by module name.
     */
    public void doAction(String module, int code, String msg) {
        SdkLogger.getInstance().debug("MoboSDK",
                "module = " + module + " code = " + Integer.toString(code) +
                        " msg = " + msg);
        if (module == null || module.isEmpty()) {
            return;
        }
        if (code == -4) {
            // Once the domains are fetched, the same URLs that message 122 applies are given to
            // MoboApi, the event library and Payment; unlike 122 it does not restart start-up.
            RequestCoordinator.getInstance().fetchDomain(new RequestCoordinator.ReadyCallback() {

                @Override
                public void onReady() {
                    MoboApi.getInstance().setParams(
                            MoboSDK.this.deviceInfoBundle);
                    MoboApi.setUrl(DomainConfig.getInstance()
                            .getGraphMoboUrl());
                    
                    MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME(
                            DomainConfig.getInstance().getServiceUrl(),
                            MoboSDK.instance);

                    DomainConfig domainConfig = DomainConfig.getInstance() ;

                    // set domain for payment
                    Payment.getInstance().setDomainName(
                            domainConfig.getPaymentServiceUrl(),
                            domainConfig.getPaymentMopayUrl(),
                            domainConfig.getGraphMoboUrl(), MoboSDK.instance);

                }
            });
        }

        // LoginSDK code -3 prepares the event library and the payment JSON from the current
        // session; other LoginSDK codes do nothing.
        if ("LoginSDK".equals(module)) {
            switch (code) {
                case -3: {
                    String loginResult = getGeneralInfo();
                    MTSDK.getInstance().init(mActivity, loginResult);
                    setJsonForPaymentCallback(UserSession.getInstance().getAccessToken(),
                            UserSession.getInstance().getUserId());
                    break;
                }
                default:
                    break;
            }
        }

        else if (module.startsWith("PaymentSDK")) {
            // set khong the call paynow
            AppUtils.isPaymentOpen = false;

            // default runs only for codes not listed below, whatever its place in the switch; it
            // keeps payments blocked, while the listed codes leave isPaymentOpen false after the
            // reset above.
            switch (code) {

                default:
                    AppUtils.isPaymentOpen = true;
                    break;
                // Payment closed: the me button comes back unless a layer is showing.
                case 0: {
                    // show meButton if mebutton was hidden
                    if (!LayerBase.showLayerFlag) {
                        SdkLogger.getInstance().debug("MoboSDK",
                                "~~~> show mebutton");
                        AppGuiManager.getInstance()
                                .showMebtn();
                    }

                    break;
                }

                // Opens the chat popup only when chat is on in the feature flags.
                case 1: {
                    // open chat
                    if (NotificationSettings.getInstance()
                            .isChat()) {
                        AppGuiManager.getInstance().showLayer(
                                new ChatPopupView(mActivity, 1));
                    }
                    break;
                }

                // A user with a known phone number gets the account-activation layer, otherwise
                // the guest phone-input layer.
                case 106: {
                    if (!(TextUtils.isEmpty(UserSession.getInstance().getPhoneNumber()))) {
                        AppGuiManager.getInstance().showLayer(
                                new ActiveAccountLayer(mActivity));
                    } else {
                        AppGuiManager.getInstance().showLayer(
                                new GuestInputPhoneLayer(mActivity));
                    }

                    break;
                }

                case 2: {
                    AppGuiManager.getInstance().showMebtn();

                    break;
                }

                // Shows msg in an error dialog and then calls exitGame.
                case 104: {
                    AppGuiManager
                            .getInstance()
                            .showOKDialog(
                                    msg,
                                    getInstance()
                                            .getActivity()
                                            .getString(
                                                    ResourceHelper
                                                            .getStringId("error_dialog_title")),
                                    getInstance()
                                            .getActivity()
                                            .getString(
                                                    ResourceHelper
                                                            .getStringId("error_dialog_button")));
                    AppUtils.exitGame();

                    break;
                }
            }

        } else {
            // Other modules use -2 to hide and -1 to show the me button.
            switch (code) {
                case -2:
                    AppGuiManager.getInstance().hideMebtn();
                    break;
                case -1:
                    AppGuiManager.getInstance().showMebtn();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Forwards results to the Facebook and connection helpers, then turns a gallery pick (request
     * code 31 or 32) into a file path for the chat popup.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        FacebookLogin.onActivityResult(requestCode, resultCode, data);
        if (sdkConnection != null) {
            sdkConnection.onActivityResult(requestCode, resultCode, data);
        }

        // image picked from the gallery
        if (requestCode == 31
                || requestCode == 32) {
            String imagePath = "";
            // A cancelled pick still reaches the chat popup, with an empty path.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (requestCode == 31) {
                    uri = data.getData();
                } else if (requestCode == 32) {
                    uri = data.getData();
                    // For request 32 only the read and write grant bits are kept from the result
                    // flags and made persistable, so the app can read the chosen document later.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Check for the freshest data.
                    mActivity.getContentResolver().takePersistableUriPermission(
                            uri, takeFlags);
                }

                // A result with no URI returns without telling the chat popup.
                if (uri == null) {
                    return;
                }

                Cursor cursor = null;

                try {
                    // Before API 19 the URI is queried directly and the path comes from its DATA
                    // column, or empty when that column is null.
                    if (Build.VERSION.SDK_INT < 19) {
                        cursor = mActivity.getContentResolver().query(uri, null,
                                null, null, null);
                        if (cursor != null) {
                            int idx = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                            cursor.moveToFirst();
                            imagePath = !cursor.isNull(idx) ? cursor.getString(idx) : "";
                        }
                    }
                    // KitKat
                    else {
                        // Will return "image:x*"
                        String wholeID = DocumentsContract.getDocumentId(uri);

                        // Split at colon, use second item in the array
                        String[] splits = wholeID.split(":");
                        // From API 19 the document id has the form type:id, so "image:42" splits
                        // into "image" and "42", and 42 is looked up by _ID in external images; an
                        // id without a colon leaves the path empty.
                        if (splits.length > 1) {
                            String id = splits[1];

                            String[] column = {MediaStore.Images.Media.DATA};

                            // where id is equal to
                            String sel = MediaStore.Images.Media._ID + "=?";

                            cursor = mActivity
                                    .getContentResolver()
                                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            column, sel, new String[]{id},
                                            null);

                            int columnIndex = cursor
                                    .getColumnIndex(column[0]);

                            if (cursor.moveToFirst()) {
                                imagePath = cursor.getString(columnIndex);
                            }

                        }

                    }

                } catch (Exception e) {
                    SdkLogger.getInstance().error("MoboSDK",
                            "Image picker error: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }

            // The path is stored in a static field before the popup is notified, so
            // onImageSelected reads the new value.
            ChatPopupView.selectedImagePath = imagePath;
            ChatPopupView.onImageSelected();
        }

    }

    /**
     * Applies the saved language, gives MoboApi a fresh report bundle with the lang code, then
     * either shows the me button or, after one second, shows the current dialog again.
     */
    private void applyLanguage() {
        int languageCode = AppGuiManager.getInstance().getLanguageCode();

        AppGuiManager.getInstance().changeLanguage(languageCode);

        Bundle bundle = PhoneInformation.getInstance().buildReportBundle();

        // Code 0 sends "vi" and code 1 sends "en"; any other code sets no lang key and leaves
        // RequestInfo's language as it was.
        if (languageCode == 0) {
            bundle.putString("lang", "vi");
            RequestInfo.getInstance().setLanguage("vi");
        } else if (languageCode == 1) {
            bundle.putString("lang", "en");
            RequestInfo.getInstance().setLanguage("en");
        }

        MoboApi.getInstance().setParams(bundle);

        // neu khong co dialog nao duoc show va dialog chinh la show
        // thi lap tuc show dialog main

        if (!LayerBase.showLayerFlag
                && AppGuiManager.mIntent != null) {
            // With no layer showing and an intent present, the me button appears only when no
            // payment is open and a current layer exists.
            if (AppGuiManager.mIntent != null
                    && !AppUtils.isPaymentOpen
                    && AppGuiManager.getInstance().getCurrentLayer() != null) {
                AppGuiManager.getInstance().showMebtn();
            }
        }
        else // neu da show layer thi chi show dialog tai va cai moi
        {
            // Runs when a layer is showing or when AppGuiManager.mIntent is null; the one-second
            // delay lets the activity finish resuming first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppGuiManager.getInstance().showCurrentDialog();
                }
            }, 1000);
        }

    }

    /**
     * Called on every onResume; onPause unregisters it, so each register has a matching
     * unregister.
     */
    private void registerNetworkReceiver() {
        getInstance().getActivity().registerReceiver(networkReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void unregisterNetworkReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // call is wrapped and the error only logged.
        try {
            getInstance().getActivity().unregisterReceiver(
                    networkReceiver);
        } catch (Exception e) {
            SdkLogger.getInstance().error(
                    "MoboSDK",
                    "unRegisterRecieverNetWorkStateChange Error: "
                            + e.getMessage());
        }
    }

    /**
     * Turns the options JSON into NotificationSettings; returns false for null, empty or
     * unparsable input, or when any required flag (event, game, chat, me_button, gm) is missing or
     * not boolean.
     */
    private Boolean applyFeatureFlags(String optionjsonstr) {
        Boolean flag = true;

        if (optionjsonstr == null || optionjsonstr.equals("")
                || vn.lanbevan.sdk.lib.Message
                        .GSON.fromJson(optionjsonstr, vn.lanbevan.sdk.lib.Message.class) == null) {

            flag = false;

        } else {
            try {

                JSONObject item;
                item = new JSONObject(optionjsonstr);

                boolean event = item.getBoolean("event");
                boolean game = item.getBoolean("game");
                boolean chat = item.getBoolean("chat");

                boolean remind = true;
                try {
                    // remind is optional and defaults to true when missing or not boolean.
                    remind = item.getBoolean("remind");
                } catch (Exception e) {
                    // "remind" is optional
                }

                boolean mebutton = item.getBoolean("me_button");
                boolean gm = item.getBoolean("gm");

                NotificationSettings.getInstance().setGame(game);
                NotificationSettings.getInstance().setEvent(event);
                NotificationSettings.getInstance()
                        .setMeButton(mebutton);
                NotificationSettings.getInstance().setRemind(remind);
                NotificationSettings.getInstance().setGm(gm);

                // Chat is on only when gm is also on:
                // {"event":true,"game":true,"chat":true,"me_button":false,"gm":false} ends with
                // chat off, remind true and meButtonEnabled false.
                if (!gm) {
                    NotificationSettings.getInstance().setChat(gm);
                } else {
                    NotificationSettings.getInstance().setChat(chat);
                }

                AppUtils.meButtonEnabled = NotificationSettings.getInstance()
                        .isMeButton();

                flag = true;
            } catch (JSONException e) {
                SdkLogger.getInstance().error("MoboSDK",
                        "setModelActiveCode Error: " + e.getMessage());
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Returns the data.options object of a server reply as a JSON string, or null when the reply,
     * data or options is missing or not an object.
     */
    private String getOptionvalues(String data) {
        String optionstr = null;
        try {
            JSONObject response = new JSONObject(data);
            JSONObject item = response.getJSONObject("data");
            optionstr = item.getJSONObject("options").toString();

        } catch (JSONException e) {
            SdkLogger.getInstance().error("MoboSDK",
                    "getOptionvalues Error: " + e.getMessage());
            optionstr = null;
        }

        return optionstr;
    }

    /**
     * "1" on the first install and "0" afterwards, set by handleInformation and sent by
     * requestLoginInfo.
     */
    private String installType = "";

    /**
     * Records new game info and passes it on; an empty value is ignored and leaves the stored game
     * info unchanged.
     */
    public void sendGameInfo(final String mGameInfo) {
        if (!TextUtils.isEmpty(mGameInfo)) {
            gameInfo = mGameInfo;

            // pass game data to mtsdk
            MTSDK.getInstance().setGameData(gameInfo);

            if (AppGuiManager.menuPopupView != null) {
                AppGuiManager.menuPopupView.clearEventView();
            }
            // check user
            PhoneInformation.setActivity(mActivity);
            // The push token is stored only once GCM has supplied a registration id; the reply is
            // ignored.
            String customId = PhoneInformation.getInstance().getCustomId();
            if (!TextUtils.isEmpty(customId)) {
                String accessToken = UserSession.getInstance().getAccessToken();
                final MoboApi api = MoboApi.getInstance();
                api.storeDeviceToken(accessToken, gameInfo,
                        customId, "production",
                        new ResultListener<String>() {

                            @Override
                            public void onSuccess(String paramT) {

                            }

                            @Override
                            public void onFail(String paramE) {

                            }
                        });
            }

            try {
                ChatApi chatApi = ChatApi.getInstance();

                // Reads back the value just stored, so chat receives the same game info as MTSDK.
                final String gameInfo = MoboSDK.getInstance().getInfoGame();
                final ResultListener<String> result = new ResultListener<String>() {

                    @Override
                    public void onSuccess(String paramT) {
                        SdkLogger
                                .getInstance()
                                .debug("MoboSDK",
                                        "uploadGameInfo success: " + paramT);
                    }

                    @Override
                    public void onFail(String paramE) {
                        SdkLogger.getInstance().debug("MoboSDK",
                                "uploadGameInfo fail: " + paramE);
                    }
                };
                chatApi.uploadGameInfo(gameInfo, result);

            } catch (Exception e) {
                SdkLogger.getInstance().error("MoboSDK",
                        "uploadGameInfo error: " + e);
            }
        }

    }

    /**
     * Records a new channel and referrer, reports tracking step 4, updates the payment and event
     * data, and sends the channel to the server now or defers it until NTP sync.
     */
    public void updateChannel(String channel, String refferer) {
        AppUtils.referrer = refferer;
        RequestInfo.getInstance().setChannel(channel);
        AppConfig.getInstance(mActivity).setChannel(channel);

        // create report bundle
        if (deviceInfoBundle == null) {
            deviceInfoBundle = PhoneInformation.getInstance().buildReportBundle();
        }

        deviceInfoBundle.putString("channel", channel);

        // Tracking step 4 goes through message 119, which rebuilds the report bundle before
        // reporting.
        getInstance().moboTracking(getInstance().getActivity(),
                4);

        MoboApi.getInstance().setParams(deviceInfoBundle);

        final String accessToken = UserSession.getInstance().getAccessToken();
        String userId = UserSession.getInstance().getUserId();

        setJsonForPaymentCallback(accessToken, userId);

        String result = getGeneralInfo();
        MTSDK.getInstance().init(mActivity, result);

        // check user access token
        if (!TextUtils.isEmpty(accessToken)) {
            // The server update is sent only with a logged-in user and a synced clock; otherwise
            // the pending flag is set.
            if (MoboApi.getTimeOffset() != -2000L) {
                MoboApi.getInstance().updateChannel(channel, refferer,
                        accessToken, new ResultListener<String>() {

                            @Override
                            public void onSuccess(String paramT) {
                            }

                            @Override
                            public void onFail(String paramE) {
                            }
                        });
            } else {
                AppUtils.pendingUpdateChannel = true;
            }
        } else {
            // With no access token the flag is also set, but checkNtpTime sends it only once a
            // token exists.
            AppUtils.pendingUpdateChannel = true;
        }
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        // Register the listener for return calls
        MoboSDK.onLoginListener = onLoginListener;

    }

    /**
     * If no listener was registered, the current activity becomes the listener, so it must
     * implement OnLoginListener or the cast throws ClassCastException.
     */
    public OnLoginListener getOnLoginListener() {
        // get the callback listener
        if (onLoginListener == null)
            onLoginListener = (OnLoginListener) getInstance().getActivity();

        return onLoginListener;
    }

    public Boolean getIsShowLoginForm() {
        return isShowLoginForm;
    }

    public void setIsShowLoginForm(Boolean isShowLoginForm) {
        this.isShowLoginForm = isShowLoginForm;
    }

    /**
     * Fills the shared RequestInfo with the event data (event secret key, Facebook id or "empty",
     * token, user id, clock offset, SDK version) and returns it as JSON.
     */
    public String getGeneralInfo() {
        // Clear old data phone;
        RequestInfo.getInstance().setPhone(null);
        String eventSecretKey = mActivity.getResources().getString(
                ResourceHelper.getStringId("event_secret_key"));
        // setJsonForPaymentCallback writes a different secret key into the same RequestInfo; each
        // method serializes right after writing its own fields, so each JSON carries its own key.
        RequestInfo.getInstance().setSecretKey(eventSecretKey);
        String facebookId = UserSession.getInstance().getFbId();
        if (TextUtils.isEmpty(facebookId)) {
            facebookId = "empty";
        }
        RequestInfo.getInstance().setFacebookId(facebookId);
        final String accessToken = UserSession.getInstance().getAccessToken();
        String userId = UserSession.getInstance().getUserId();
        RequestInfo.getInstance().setAccessToken(accessToken);
        RequestInfo.getInstance().setMoboId(userId);
        RequestInfo.getInstance().setTime(MoboApi.getTimeOffset());
        RequestInfo.getInstance().setSdkVersion(
                mActivity.getString(ResourceHelper.getStringId("mobosdk_ver")));
        String result = vn.lanbevan.sdk.lib.Message.GSON.toJson(RequestInfo.getInstance());
        return result;
    }

    /**
     * Shows the login form unless the logout-without-form flag is on and the game has set
     * isShowLoginForm to false; the flag is reset to true afterwards, so a second call with no
     * change shows the form.
     */
    public void loginMoboSDK(Activity activity) {
        Boolean logoutWithoutForm = false;
        try {
            logoutWithoutForm = Boolean
                    .parseBoolean(getInstance().getActivity()
                            .getString(ResourceHelper.getStringId(
                                            "sdk_mobo_logout_without_form_flag")));
        } catch (Exception e) {
            // the flag resource is optional
        }

        if (logoutWithoutForm && !(getInstance().getIsShowLoginForm())) {
            Log.w("MoboSDK",
                    "game recall login : logoutWithoutForm && MoboSDK.getInstance().getIsShowLoginForm() == false ");
        } else {
            Log.w("MoboSDK", "game recall login : show input phone");

            SdkLogger.getInstance().debug("MoboSDK", "loginMoboSDK...");

            // The user id and token are cleared before authorize, so the form starts with no
            // session.
            UserSession.getInstance().clearUserInfo();

            AppGuiManager.getInstance().authorize(false);
        }
        getInstance().setIsShowLoginForm(true); // khi goi login form de danh
                                                // dau hien thi login form

    }

    public void loginMoboSDK(Activity activity, OnLoginListener listener) {
        // Register the listener for return calls
        onLoginListener = listener;
        // Start the login
        loginMoboSDK(activity);
    }

    /**
     * Set by runMoboSDK and used once by checkLoginAndShowMenu to start SSO login when no session
     * exists.
     */
    private boolean ssoLoginPending = false;

    /**
     * Entry point for the whole start-up chain; it asks for SSO login at the end of start-up if no
     * saved session is found.
     */
    public void runMoboSDK(Activity activity) {
        mActivity = activity;
        ssoLoginPending = true;
        initSdk(activity);
    }

    /**
     * Clears the stored session and starts authorization with doAuthorize(true, false), where a
     * resumed session uses (true, true).
     */
    public void loginMoboSDKSSO(Activity activity) {
        SdkLogger.getInstance().debug("MoboSDK", "loginMoboSDK...");

        // clear user_id, access_token - khong xoa facebook_id
        UserSession.getInstance().clearUserInfo();

        AppGuiManager.getInstance().doAuthorize(true, false);
    }

    public void runMoboSDK(Activity activity, OnLoginListener listener) {
        // Register the listener for return calls
        onLoginListener = listener;
        // Start the login
        runMoboSDK(activity);
    }

    /**
     * The session token is returned only when the user logged in with Facebook; otherwise the
     * result is empty.
     */
    public String getFbAccessToken() {
        return UserSession.getInstance().isFbLogin() ? UserSession.getInstance().getAccessToken() : "";
    }

    /**
     * Returns the token saved under FB_ACCESS_TOKEN_EVENT, or "" when none is stored.
     */
    public String getFbAccessTokenEvent() {
        String fbAccessTokenForEvent = Preference.getInstance().get(
                "FB_ACCESS_TOKEN_EVENT");

        if (TextUtils.isEmpty(fbAccessTokenForEvent)) {
            return "";
        }

        return fbAccessTokenForEvent;
    }

    /**
     * Points the event library at urlLoad with the Facebook event mode and callback set, shows
     * loading view 2, then puts the old domain back and turns the mode off as soon as that call
     * returns.
     */
    public void openWebView(String urlLoad, ResultListener<String> resultListener) {
        if (AppGuiManager.menuPopupView != null) {
            AppGuiManager.menuPopupView.clearEventView();
        }

        String originLink = MTSDK.getInstance().getEVENT_LIB_DOMAIN_NAME();
        MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME(urlLoad, null);
        MTSDK.getInstance().isUseFbEvent = true;
        MTSDK.getInstance().callback = resultListener;

        AppGuiManager.getInstance().showLoadingView(2);
        MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME(originLink, null);
        MTSDK.getInstance().isUseFbEvent = false;
    }

    /**
     * Reports tracking step number step by sending message 119; it also makes this activity the
     * current one.
     */
    public void moboTracking(Activity activity, int step) {
        mActivity = activity;
        ResourceHelper.setContext(mActivity.getApplicationContext());
        Message msg = new Message();
        msg.arg1 = 119;
        msg.arg2 = step;

        messageHandler.sendMessage(msg);
    }

    /**
     * Builds the payment request JSON on the main thread from the session, the payment secret key,
     * package name, SDK version and tracking ids, and hands it to Payment.
     */
    public void setJsonForPaymentCallback(final String access_token,
            final String userId) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {

                String user_phone_number = UserSession.getInstance().getPhoneNumber();
                RequestInfo.getInstance().setPhone(user_phone_number);
                String secretKey = mActivity.getResources().getString(
                        ResourceHelper.getStringId("payment_secret_key"));
                RequestInfo.getInstance().setSecretKey(secretKey); // set secretkey
                RequestInfo.getInstance().setFacebookId(null); // set null
                RequestInfo.getInstance().setAccessToken(access_token); // set
                                                                               // access
                                                                               // token
                RequestInfo.getInstance().setMoboId(userId); // set user id
                RequestInfo.getInstance().setTime(MoboApi.getTimeOffset()); // set
                                                                                       // offset
                                                                                       // time
                RequestInfo.getInstance().setPackageName(
                        mActivity.getPackageName()); // set package name for
                                                            // payment
                RequestInfo.getInstance().setSdkVersion(
                        mActivity.getString(ResourceHelper
                                .getStringId("mobosdk_ver")));

                // Tracking info is added only when an advertising id is known; it holds the
                // appsflyer_id resource, the upper-case advertising id and, with pixel tracking
                // on, the pixel ids.
                if (DeviceInfo.getInstance().getAdvId() != null) // add appsflyer
                                                         // id
                {
                    // setup appsflyer id
                    JSONObject data = new JSONObject();
                    JSONObject pixelObj = new JSONObject();
                    try {
                        data.put("appsflyer_id", mActivity.getResources()
                                .getString(R.string.appsflyer_id));
                        data.put("google_aid", DeviceInfo
                                .getInstance().getAdvId().toUpperCase(Locale.getDefault()));
                        if (MoboSDK.pixelTrackingEnabled) {
                            // get device id and track id from pixel
                            pixelObj.put("device_id",
                                    Tracking.instance().getDeviceId());
                            pixelObj.put("track_id",
                                    Tracking.instance().getTrackId());

                            data.put("pixel", pixelObj);
                        }

                        // The tracking JSON is URL-encoded with the single-argument
                        // URLEncoder.encode, which uses the platform default charset.
                        RequestInfo.getInstance().setTrackingInfo(
                                URLEncoder.encode(data.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String result = vn.lanbevan.sdk.lib.Message.GSON.toJson(RequestInfo.getInstance());

                Payment.getInstance().setJson(result);
            }
        });


    }

    /**
     * Sends one Google Analytics hit with custom dimension 1 set to "MOBO_USER"; errors are only
     * logged.
     */
    public void sendDimensionGA() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put(Fields.customDimension(1), "MOBO_USER");
            EasyTracker.getInstance(mActivity).send(params);
        } catch (Exception e) {
            SdkLogger.getInstance().error("MoboSDK",
                    "sendDimensionGA Error: " + e.getMessage());
        }
    }

    public void getServerList(final ResultListener<String> listener) {
        MoboApi.getInstance().getServerList(listener);
    }

    /**
     * Fetches the avatar for the logged-in user: code "500102" returns the avatar, any other code
     * returns "", a failed call returns onFail(""), and a null token or unparsable reply makes no
     * listener call.
     */
    public void getUserAvatar(final ResultListener<String> listener) {
        String accessToken = UserSession.getInstance().getAccessToken();
        if (accessToken != null) {
            MoboApi.getInstance().getInfo(accessToken,
                    new ResultListener<String>() {

                        @Override
                        public void onSuccess(String paramT) {
                            vn.lanbevan.sdk.lib.Message m = vn.lanbevan.sdk.lib.Message.fromJson(paramT,
                                    vn.lanbevan.sdk.lib.Message.class);
                            if (m != null) {
                                if ("500102".equals(m
                                        .getCode())) {
                                    AvatarInfo info = m
                                            .getDataObject(AvatarInfo.class);
                                    listener.onSuccess(info.getAvatar());
                                } else {
                                    listener.onSuccess("");
                                }
                            }
                        }

                        @Override
                        public void onFail(String paramE) {
                            SdkLogger.getInstance().error("MoboSDK",
                                    "Get info error: " + paramE);
                            listener.onFail("");
                        }
                    });
        }
    }

    /**
     * Only stores the value in UserSession.
     */
    public void setAppsflyerInfo(String appsflyer_log) {
        UserSession.getInstance().setAppsFlyerKey(appsflyer_log);
    }

    /**
     * Sends the event to AppsFlyer and to the pixel tracker, which receives the values as one
     * string; without an activity it only logs an error.
     */
    public void trackEvent(String eventName,
            Map<String, Object> eventValues) {
        if (mActivity != null) {
            AppsFlyerLib.trackEvent(mActivity, eventName, eventValues);
            Tracking.instance().trackingInAppEvent(eventName,
                    eventValues.toString());
        } else {
            SdkLogger.getInstance().error("MoboSDK",
                    "trackEvent - Activity null!");
        }
    }
}
