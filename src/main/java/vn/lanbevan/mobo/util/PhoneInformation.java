/*
 * Gathers device, network, locale and location details from Android system services and packs them
 * into a report. A lazily created singleton takes the host activity from MoboSDK and keeps
 * telephony and Wi-Fi managers in static fields, which most getters then read. buildUniqueId joins
 * hashes of the Android ID, the telephony device ID, the SIM serial and the Wi-Fi MAC address into
 * one dashed hex string, and getDeviceId returns it. buildReportBundle combines these values with
 * AppConfig settings, puts "empty" in place of any empty string, and writes each value to both a
 * Bundle and the RequestInfo singleton.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.util.Arrays;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;

public class PhoneInformation {

    /**
     * Only setCustomId and getCustomId use this field; nothing else in the class reads it.
     */
    private String customId;
    private static PhoneInformation instance = null;
    /**
     * Every instance method uses this for the content resolver, resources and application context;
     * the first getInstance call overwrites it.
     */
    private static Activity mActivity;
    /**
     * The constructor fetches this and wifiManager once; later setActivity calls do not refresh
     * them.
     */
    private static TelephonyManager telephonyManager = null;
    private static WifiManager wifiManager = null;

    // The services are taken from the static activity, not from the parameter
    private PhoneInformation(Activity activity) {
        telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Changes the activity used by later calls, but if called before the first getInstance, that
     * call replaces it with MoboSDK's activity.
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Not synchronized; the first call builds the instance from MoboSDK's current activity, and
     * every later call returns that same instance.
     */
    public static PhoneInformation getInstance() {
        if (instance == null) {
            mActivity = MoboSDK.getInstance().getActivity();
            instance = new PhoneInformation(mActivity);
        }
        return instance;
    }

    /**
     * Each part is formatHex of a String hashCode, so the result reads like
     * aaaa-aaaa-bbbb-bbbb-cccc-cccc-dddd-dddd. The SIM part is the plain 1111 when the serial is
     * null or empty, and the whole id falls back to 0000-0000-1111-1111 if building it throws.
     */
    private String buildUniqueId() {
        String strImei = getSubscriberId();
        // getSubscriberId returns null when the platform has no device ID and "" when the call
        // throws; only null is replaced here.
        if (strImei == null) {
            strImei = "NoTelephonyId";
        }

        String strSsn = getSimSerialNumber();

        String androidId = "NoAndroidId";
        try {
            // A failure here is only logged, and the NoAndroidId text stays in place.
            androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            androidId = androidId == null ? "NoAndroidId" : androidId;

        } catch (Exception e) {
            SdkLogger.getInstance().error("PhoneInformation", "getUniqueId Error: " + e.getMessage());
        }

        String strMac = getMacAddress();
        if (strMac == null) {
            strMac = "NoMacAddress";
        }

        String uniqueId = "";
        try {

            String strSsnFinal = strSsn == null || strSsn == "" ? "1111" : formatHex(strSsn
                    .hashCode());
            // A null MAC address was replaced by fixed text above, so hashCode can run here.
            uniqueId = formatHex(androidId.hashCode())

                    + "-" + formatHex(strImei.hashCode()) + "-"

                    + strSsnFinal + "-" + formatHex(strMac.hashCode());
        } catch (Exception e) {

            SdkLogger.getInstance().error("PhoneInformation", "getUniqueId Error: " + e.getMessage());
            uniqueId = "0000-0000-1111-1111";
        }

        return uniqueId;
    }

    /**
     * Pads the hex form on the left to eight digits and puts a dash after every four digits,
     * counted from the right. Example: 255 gives ff, padded to 000000ff, then 0000-00ff; a
     * negative hash such as -1 already has eight digits and gives ffff-ffff.
     */
    public String formatHex(int hash) {
        String str = "";

        String strHex = Integer.toHexString(hash);

        // Integer.toHexString never gives more than eight digits, so this length is zero or more.
        char[] prefix = new char[8 - strHex.length()];

        Arrays.fill(prefix, '0');

        String strHexFinal = new String(prefix) + strHex;

        int dem = 0;

        for (int i = strHexFinal.length() - 1; i >= 0; i--) {
            dem++;

            str = strHexFinal.substring(i, i + 1) + str;

            if (dem == 4) {
                str = "-" + str;
                dem = 0;
            }
        }

        // With eight digits, the last group ends at the leftmost digit and adds a leading dash,
        // which is removed here.
        if (str.startsWith("-")) {
            str = str.substring(1, str.length());
        }
        return str;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * Lấy device Id * * @return thông tin device Id
     */
    public String getDeviceId() {
        // Rebuilt from current system values on each call, not cached.
        String uniqueId = buildUniqueId();

        if (uniqueId == null) {
            return Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            return uniqueId;
        }
    }

    /**
     * Lấy ngôn ngữ của máy * * @return thông tin ngôn ngữ
     */
    public String getLang() {
        String lang = "";
        // Codes other than 0 and 1 give an empty string, which buildReportBundle sends as "empty".
        int language = AppGuiManager.getInstance().getLanguageCode();
        if (language == 0) {
            lang = "vi";
        } else if (language == 1) {
            lang = "en";
        }
        return lang;
    }

    /**
     * Lấy Mac Address của máy * * @return thông tin mac address
     */
    public String getMacAddress() {
        String macAddress = "";
        try {
            // If this call or the next throws, the error is logged and "" is returned; a null MAC
            // from the platform is passed through as null.
            WifiInfo wInfo = wifiManager.getConnectionInfo();

            macAddress = wInfo.getMacAddress();
        } catch (Exception e) {
            SdkLogger.getInstance().error("PhoneInformation", "getMacAddress Error: " + e.getMessage());
        }

        return macAddress;
    }

    /**
     * Lấy mã IMEI của thiết bị * * @return thông tin mã IMEI của thiết bị
     */
    public String getSubscriberId() {
        String imei = "";
        try {
            // Any exception here, such as a missing phone-state permission, leaves the starting
            // empty string.
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            SdkLogger.getInstance().error("PhoneInformation", "getSubscriberId Error: " + e.getMessage());
        }
        if (imei == null) {
            SdkLogger.getInstance().error("PhoneInformation", "device ID is unavailable");
        }
        return imei;
    }

    /**
     * Lấy telco name * * @return thông tin telco name
     */
    public String getTelco() {

        String telco = "";
        try {
            // Unlike getNetworkOperatorName, this looks the service up again from the application
            // context and returns "" on failure.
            TelephonyManager telManager = (TelephonyManager) mActivity.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            telco = telManager.getNetworkOperatorName();

        } catch (Exception e) {
            SdkLogger.getInstance().error("PhoneInformation", "getTelco Error: " + e.getMessage());
        }
        return telco;
    }

    /**
     * Lấy User Agent * * @return thông tin User Agent
     */
    public String getUserAgent() {

        String userAgent = "";
        // The version text is resolved through ResourceHelper, so this relies on
        // ResourceHelper.setContext having been given a context that holds mobosdk_ver.
        userAgent = System.getProperty("http.agent") + "| Mobo SDK "
                + mActivity.getResources().getString(ResourceHelper.getStringId("mobosdk_ver"));

        return userAgent;
    }

    /**
     * Lấy custom ID * * @return thông tin custom ID
     */
    public String getCustomId() {
        return customId;
    }

    public String getImei() {
        return getSubscriberId();
    }

    public String getNetworkOperatorName() {
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Returns "0" both when the platform gives null and when the call throws, so callers never get
     * null.
     */
    public String getSimSerialNumber() {
        String simSerialNumber = null;

        try {
            simSerialNumber = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            simSerialNumber = "0";
            SdkLogger.getInstance().error("PhoneInformation", "getSIMSerialNumber Error: " + e.getMessage());
        }

        if (simSerialNumber == null) {
            simSerialNumber = "0";
        }
        return simSerialNumber;
    }

    public String getIpAddress() {
        WifiInfo wiInfo = wifiManager.getConnectionInfo();

        // Formatter.formatIpAddress turns the int into dotted-decimal IPv4 text; with no Wi-Fi
        // address the int is 0, which gives 0.0.0.0.
        String ip = Formatter.formatIpAddress(wiInfo.getIpAddress());

        return ip;
    }

    public String getAndroidId() {
        // Returns the ID, or "0" when the setting is null or when reading it throws.
        String androidId = "0";
        try {
            androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                return androidId;
            } else {
                return "0";
            }
        } catch (Exception e) {
            SdkLogger.getInstance().error("PhoneInformation", "getAndroidId Error: " + e.getMessage());
        }
        return androidId;
    }

    public String getCountryCode() {
        // The country comes from the activity's resource locale, not from the SIM or the network.
        return mActivity.getResources().getConfiguration().locale.getCountry();
    }

    public String getSimOperator() {
        String telcoId = "";
        try {
            TelephonyManager telManager = (TelephonyManager) mActivity.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the SIM's MCC and MNC digits; a failure is logged and returns
            // "".
            telcoId = telManager.getSimOperator();
        } catch (Exception e) {
            SdkLogger.getInstance().error("PhoneInformation", "getTelco_id Error: " + e.getMessage());
        }
        return telcoId;
    }

    /**
     * Lấy longitude từ vị trí đã biết đầu tiên của người dùng * * @return longitude của người dùng
     */
    public String getLongitude() {
        // Uses the first enabled provider that has a cached fix. No provider, no fix or an
        // exception gives an empty string. getLatitude repeats the same scan on its own.
        try {
            LocationManager locationManager = (LocationManager) mActivity.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location lo = locationManager.getLastKnownLocation(provider);
                if (lo == null) {
                    continue;
                }
                return Double.toString(lo.getLongitude());
            }
        } catch (Exception ex) {
            SdkLogger.getInstance().error("PhoneInformation", "getLongitude Error: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Lấy Latitude từ vị trí đã biết đầu tiên của người dùng * * @return Latitude của người dùng
     */
    public String getLatitude() {
        try {
            LocationManager locationManager = (LocationManager) mActivity.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location lo = locationManager.getLastKnownLocation(provider);
                if (lo == null) {
                    continue;
                }
                return Double.toString(lo.getLatitude());
            }
        } catch (Exception ex) {
            SdkLogger.getInstance().error("PhoneInformation", "getLatitude Error: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Each getter runs up to twice, once for the empty test and once for the value, so getDeviceId
     * builds the unique id twice. A null value is not replaced, because "".equals(null) is false.
     */
    public Bundle buildReportBundle() {
        Bundle reportExtras = new Bundle();

        // Calls go through the singleton rather than this; both are the same object once
        // getInstance has run.
        String deviceId = "".equals(PhoneInformation.getInstance().getDeviceId()) ? "empty"
                : PhoneInformation.getInstance().getDeviceId();

        String channel = "".equals(AppConfig.getInstance(mActivity).getChannel()) ? "empty"
                : AppConfig.getInstance(mActivity).getChannel();

        String version = "".equals(AppConfig.getInstance(mActivity).getAppVersion()) ? "empty"
                : AppConfig.getInstance(mActivity).getAppVersion();

        String lang = "".equals(PhoneInformation.getInstance().getLang()) ? "empty"
                : PhoneInformation.getInstance().getLang();

        String appName = "".equals(AppConfig.getInstance(mActivity).getAppName()) ? "empty"
                : AppConfig.getInstance(mActivity).getAppName();

        String telco = "".equals(PhoneInformation.getInstance().getNetworkOperatorName()) ? "empty"
                : PhoneInformation.getInstance().getNetworkOperatorName();

        String userAgent = "".equals(PhoneInformation.getInstance().getUserAgent()) ? "empty"
                : PhoneInformation.getInstance().getUserAgent();

        String ipUser = "".equals(PhoneInformation.getInstance().getIpAddress()) ? "empty"
                : PhoneInformation.getInstance().getIpAddress();

        String channelCfg = "".equals(AppConfig.getInstance(mActivity).getChannelCfg()) ? "empty"
                : AppConfig.getInstance(mActivity).getChannelCfg();

        String brand = Build.BRAND;

        String model = Build.MODEL;

        String manufacture = Build.MANUFACTURER;

        String package_name = mActivity.getPackageName();

        // Each value also goes into RequestInfo so it is kept there for later use; package name,
        // SDK version, brand, model and manufacturer go only into the bundle.
        reportExtras.putString("channel", channel);
        RequestInfo.getInstance().setChannel(channel);

        reportExtras.putString("version", version);
        RequestInfo.getInstance().setVersion(version);

        reportExtras.putString("lang", lang);
        RequestInfo.getInstance().setLanguage(lang);

        reportExtras.putString("device_id", deviceId);
        RequestInfo.getInstance().setDeviceId(deviceId);

        reportExtras.putString("app", appName);
        RequestInfo.getInstance().setAppName(appName);

        reportExtras.putString("telco", telco);
        RequestInfo.getInstance().setTelco(telco);

        reportExtras.putString("user_agent", userAgent);
        RequestInfo.getInstance().setUserAgent(userAgent);

        // The platform is fixed text, not read from the device.
        reportExtras.putString("platform", "android");
        RequestInfo.getInstance().setPlatform("android");

        reportExtras.putString("ip_user", ipUser);
        RequestInfo.getInstance().setIpUser(ipUser);

        reportExtras.putString("package_name", package_name);

        reportExtras.putString("sdk_version", mActivity.getResources().getString(ResourceHelper
                .getStringId("mobosdk_ver")));
        reportExtras.putString("brand", brand);
        reportExtras.putString("model", model);
        reportExtras.putString("manufacturer", manufacture);
        reportExtras.putString("channel_cfg", channelCfg);
        RequestInfo.getInstance().setChannelCfg(channelCfg);

        return reportExtras;
    }

}
