/*
 * Gathers device identifiers and the Google advertising id. getDeviceHash joins the IMEI, Android
 * ID, Wi-Fi MAC, SIM serial and Build.SERIAL with dashes and returns HashUtils.hash of that
 * string. A missing IMEI, SIM serial or MAC becomes "0". fetchAdvertisingId looks up the
 * advertising id on an AsyncTask and passes it to a callback on the main thread, or "0" when the
 * lookup yields nothing.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import lib.sdk.tk.HashUtils;
import vn.lanbevan.mobo.common.SdkLogger;

/**
 * Helper class for Android device advertise ID and device info
 */
public class AdvertisingIdHelper {

    /**
     * Example: IMEI "0", Android ID "abc", MAC "0", SIM serial "0" and serial "X1" give the input
     * "0-abc-0-0-X1". Changing the order or the separator changes every resulting hash.
     */
    public static String getDeviceHash(Context con) {
        TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        String tmSerial = tm.getSimSerialNumber();
        if (TextUtils.isEmpty(tmSerial)) {
            tmSerial = "0";
        }
        String imei = getImei(con);

        String serialNumber = Build.SERIAL;

        String macId = getMacAddress2(con);
        if (TextUtils.isEmpty(macId)) {
            macId = "0";
        }

        // Starts as "0" so the joined string keeps five parts if the settings lookup throws.
        String android_id = "0";

        try {
            android_id = Settings.Secure.getString(con.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            SdkLogger.getInstance().error("DeviceInfo",
                    "getDeviceID2 Error: " + e.getMessage());
        }

        String hash = imei + "-" + android_id + "-" + macId + "-" + tmSerial + "-" + serialNumber;
        return HashUtils.hash(hash);
    }

    public static String getImei(Context con) {
        TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        if (TextUtils.isEmpty(imei)) {
            imei = "0";
        }
        return imei;
    }

    public static String getMacAddress2(Context context) {
        // "0" is returned only when the Wi-Fi lookup throws; otherwise the value from
        // getMacAddress is returned as is, and getDeviceHash replaces an empty one.
        String macAddress = "0";
        try {
            WifiManager manager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();

        } catch (Exception e) {
            SdkLogger.getInstance().error("DeviceInfo",
                    "getMacAddress Error: " + e.getMessage());
        }
        return macAddress;
    }

    /**
     * Prefix of this app's device key: the package name, so the same advertising id gives another
     * key in another app.
     */
    public static String getAppPrefix(Activity activity) {
        // Callers get the package name unchanged.
        return activity.getPackageName();
    }

    /*======Advertising ID==========*/
    private static class AdvertisingIdTask extends
            AsyncTask<Context, Void, String> {
        AdvertisingIdCallback callback = null;

        public AdvertisingIdTask(AdvertisingIdCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the AsyncTask worker thread. The Play services lookup blocks and must not run on
         * the main thread. Any exception is logged and yields null.
         */
        protected String loadAdId(Context... cons) {
            String id = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cons[0]);
                id = adInfo.getId();
            } catch (Exception e) {
                SdkLogger.getInstance().error("DeviceInfo",
                        "getAdId Error: " + e.getMessage());
            }
            return id;
        }

        @Override
        protected String doInBackground(Context... params) {
            return loadAdId(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A null id is turned into "0" before the callback. With no
            // callback, the id is only logged.
            SdkLogger.getInstance().debug("deviceinfo", "adv == " + result);
            if (callback != null) {
                String strResult = "0";
                if (result != null) {
                    strResult = result;
                }
                callback.onAdIdReceived(strResult);
            }
            super.onPostExecute(result);
        }
    }

    public interface AdvertisingIdCallback {
        void onAdIdReceived(String result);
    }

    public static void fetchAdvertisingId(Context context,
                                          AdvertisingIdCallback callback) {
        // Each call starts a new task. The context is the single execute argument, which loadAdId
        // reads as cons[0].
        new AdvertisingIdTask(callback).execute(context);
    }
}
