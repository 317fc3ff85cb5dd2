/*
 * Wraps one Context and reads device, telephony, Wi-Fi, locale, location and network properties,
 * packaging them into Bundles of string values. The constructor stores the TelephonyManager and
 * WifiManager in static fields, so every instance uses the managers looked up by the most recently
 * constructed one. getBasicInfoBundle and getDeviceInfoBundle aggregate the data: each calls
 * getTrackId, DeviceInfo.getDeviceId2 and several getters here, under fixed keys. getDeviceId
 * builds a composite ID through getUniqueId and toHexWithDashes, in the same shape as
 * DeviceInfo.buildUniqueId.
 */
package lib.sdk.tk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhoneInformation {
	Context mContext;
	/**
	 * Static, so it is shared by all instances and replaced each time the constructor runs.
	 */
	private static TelephonyManager telephonyManager = null;
	private static WifiManager wifiManager = null;
	/**
	 * Set only through setTrackId and read only by getCachedTrackId; getTrackId neither reads nor
	 * updates it.
	 */
	private String trackId;
	private static final String TAG = "PhoneInformation";

	public PhoneInformation(Context context) {
		this.mContext = context;
		telephonyManager = (TelephonyManager) this.mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) this.mContext
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Uses the same preferences file and key as DeviceInfo.getTrackId. The ID is generated once
	 * from getDeviceId2 plus "_" plus epoch milliseconds, then read back on later calls.
	 */
	public String getTrackId() {
		SharedPreferences store = mContext.getSharedPreferences("lib.sdk.tk.Tracking", Context.MODE_PRIVATE);
		String trackId = store.getString("TRACK_ID", "");
		if(TextUtils.isEmpty(trackId)){
			trackId = DeviceInfo.getDeviceId2(mContext) + "_" + String.valueOf(System.currentTimeMillis());
			SharedPreferences.Editor editor = store.edit();
			editor.putString("TRACK_ID", trackId);
			editor.commit();
		}
		return trackId;
	}
	
	public String getCachedTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getLanguage2() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Locale.getISO3Language throws MissingResourceException when the default language has no
	 * three-letter code.
	 */
	public String getLanguageIso3() {
		return Locale.getDefault().getISO3Language();
	}

	public String getLine1Number() {
		return telephonyManager.getLine1Number();
	}

	public String getDeviceIdRaw() {
		return telephonyManager.getDeviceId();
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE; // e.g. 4.1
	}

	public String getUserAgent() {
		// The http.agent property can be null, and the value is returned as is.
		String useragent = System.getProperty("http.agent");

		return useragent;
	}

	public String getNetworkOperatorName2() {
		return telephonyManager.getNetworkOperatorName();

	}

	/**
	 * Returns "0" when the lookup throws or returns null, so the result is never null; any other
	 * value, including "", passes through.
	 */
	public String getSimSerialNumber() {

		String simID = "0";
		try {
		    simID = telephonyManager.getSimSerialNumber();
		} catch (Exception e) {
			Log.e(TAG, "getSIMSerialNumber Error: " + e.getMessage());
		} 
		if(simID == null){
			simID = "0";
		}
		return simID;
	}

	public String getPrivateIpAddress() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return Formatter.formatIpAddress(ipAddress);

	}

	public boolean hasSimSerial() {
		return getSimSerialNumber() != null;
	}

	/**
	 * ANDROID_ID, or "0" when the read throws or returns null.
	 */
	public String getAndroidIdSafe() {
		String deviceId = "0";
		try {
			deviceId = android.provider.Settings.Secure.getString(
					mContext.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e(TAG, "getAndroidId Error: " + e.getMessage());
		}
		if (deviceId == null) {
			deviceId = "0";
		}

		return deviceId;
	}

	/**
	 *                                   this method is get device Country Code
	 */

	public String getCountryCode() {

		// Country of the resources' configuration locale, which can differ from the
		// Locale.getDefault value used by the language getters.
		Configuration conf = mContext.getResources().getConfiguration();
		return conf.locale.getCountry();
	}

	/**
	 * Looks up a TelephonyManager from the application context rather than using the static field;
	 * returns "" when the lookup throws.
	 */
	public String getTelcoName() {

		String telcoName = "";
		try {
			Context context = mContext.getApplicationContext();
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			telcoName = manager.getNetworkOperatorName();
		} catch (Exception e) {
			Log.e(TAG, "getTelco Error: " + e.getMessage());
		}

		return telcoName;
	}

	/**
	 * Returns the SIM operator code from a fresh TelephonyManager, or "" when the lookup throws.
	 */
	public String getSimOperator2() {
		String telco_id = "";
		try {
			Context context = mContext.getApplicationContext();
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			telco_id = manager.getSimOperator();
		} catch (Exception e) {
			Log.e(TAG, "getTelco_id Error: " + e.getMessage());
		}

		return telco_id;
	}

	/**
	 * Scans enabled providers in the order LocationManager lists them and uses the first one with
	 * a cached last-known fix; no new fix is requested. Returns "" when no provider has a fix or
	 * when any call throws, for example without location permission.
	 */
	public String getLongitude() {
		try {
			Context context = mContext.getApplicationContext();
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			Location bestLocation = null;
			Double longitude = null;
			for (String provider : providers) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l == null) {
					continue;
				}
				longitude = l.getLongitude();
				bestLocation = l;
				break;

			}
			if (bestLocation == null) {
				return "";
			}

			return Double.toString(longitude);
		} catch (Exception e) {
			Log.e(TAG, "getLongitude Error: " + e.getMessage());
		}

		return "";
	}

	/**
	 * Same provider scan as getLongitude; returns the latitude of the first cached fix as text, or
	 * "".
	 */
	public String getLatitude() {
		try {
			Context context = mContext.getApplicationContext();
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			Location bestLocation = null;
			for (String provider : providers) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l == null) {
					continue;
				}
				bestLocation = l;
				break;

			}

			if (bestLocation == null) {
				return "";

			}

			return Double.toString(bestLocation.getLatitude());
		} catch (Exception e) {
			Log.e(TAG, "getLatitude Error: " + e.getMessage());
		}

		return "";
	}

	/**
	 * Builds the basic report: track ID, hashed device key, user agent, Wi-Fi IP, SIM operator,
	 * raw telephony device ID, subscriber ID, simulator flag, app version, platform, OS version,
	 * brand and model.
	 */
	public Bundle getBasicInfoBundle() {
		Bundle request = new Bundle();
		request.putString("sdkVersion", "1.0.0.0");
		request.putString("trackId", getTrackId());
		request.putString("deviceId", DeviceInfo.getDeviceId2(mContext));
		request.putString("userAgent", getUserAgent());
		request.putString("privateIp", getPrivateIpAddress());
		request.putString("telcoId", getSimOperator2());
		request.putString("imei", getDeviceIdRaw());
		// The subscriber ID is left out of the bundle rather than stored as null.
		String imsi = telephonyManager.getSubscriberId();
		if (imsi != null){
			request.putString("imsi", imsi);
		}
		// Checks only the "generic" fingerprint prefix, which is one of the several tests
		// isEmulator applies.
		if (Build.FINGERPRINT.startsWith("generic")) {
			request.putString("simulator", "1");
		} else {
			request.putString("simulator", "0");
		}
		request.putString("clientVersion", DeviceInfo.getVersionName(mContext));
		request.putString("platform", "Android");
		request.putString("osVersion", getOsVersion());
		request.putString("brandName", android.os.Build.BRAND);
		request.putString("brandModel", android.os.Build.MODEL);

		return request;
	}

	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public String getPrivateIp() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return Formatter.formatIpAddress(ipAddress);
	}

	/**
	 * Puts the shorter side first, so a 1080 by 1920 screen gives "1080x1920" in either
	 * orientation.
	 */
	public String getScreenSizeText() {
		WindowManager manager= (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display=manager.getDefaultDisplay();
		int width=display.getWidth();
		int height=display.getHeight();
		if (width < height)
			return ""+width+"x"+height;
		else 
			return height + "x" + width;
	}

	public String getCountry() {
		Configuration config2 = mContext.getResources().getConfiguration();
		return config2.locale.getCountry();
	}

	/**
	 * ANDROID_ID is read only when getUniqueId returns null.
	 */
	public String getDeviceId() {
		String deviceID = getUniqueId();
		if (deviceID == null) {
			deviceID = android.provider.Settings.Secure.getString(
			mContext.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		return deviceID;
	}
	
	/**
	 * Hashes four inputs in the order ANDROID_ID, getSubscriberId, SIM serial and Wi-Fi MAC, each
	 * as two four-digit groups from toHexWithDashes. Missing inputs first become "NoAndroidId",
	 * "NoTelephonyId" or "0", and a missing SIM contributes the single group "1111". If hashing
	 * throws, the default "0000-0000-1111-1111" is returned.
	 */
	private String getUniqueId(){
	    String m_szDevIDShort = "NoTelephonyId";
	    String m_szAndroidID2 = getSubscriberId();
	    if (m_szAndroidID2 == null){
	    	m_szAndroidID2 = m_szDevIDShort;
	    }
	    String m_PhoneSim = getSimSerialNumber();
	    
	    String m_szAndroidID= "NoAndroidId";
	    String m_szAndroidID3 = "";
	    try {
	    	m_szAndroidID3 = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
	    			android.provider.Settings.Secure.ANDROID_ID);
	    	if (m_szAndroidID3 == null){
	    		m_szAndroidID3 = m_szAndroidID;
	    	}
	    } catch (Exception ex) {
			Log.e(TAG, "getUniqueId Error: " + ex.getMessage());
			m_szAndroidID3 = m_szAndroidID;
	    }
	    String m_WLANMAC = getMacAddress();
	    if (m_WLANMAC == null){
	    	m_WLANMAC = "0";
	    }
	    
		String ad_id = "0000-0000-1111-1111";
		try {
			m_PhoneSim = (m_PhoneSim == null || m_PhoneSim == "") ? "1111"
					: toHexWithDashes(m_PhoneSim.hashCode());
			m_szAndroidID3 = toHexWithDashes(m_szAndroidID3.hashCode());
			m_szAndroidID2 = toHexWithDashes(m_szAndroidID2.hashCode());

			ad_id = m_szAndroidID3 + "-" + m_szAndroidID2 + "-" + m_PhoneSim
					+ "-" + toHexWithDashes(m_WLANMAC.hashCode());
		} catch (Exception ex) {
			Log.e(TAG, "getUniqueId Error: " + ex.getMessage());
		}
	    
	    return ad_id;
	}
	
	/**
	 * Same formatting as DeviceInfo.toHexWithDashes: 4096 is 0x1000, padded to "00001000", giving
	 * "0000-1000".
	 */
	public String toHexWithDashes(int value){
		String result = "";
		StringBuffer padding = new StringBuffer();
		String hex = Integer.toHexString(value);
		int n = 8 - hex.length();
		
		char[] zeros = new char[n];
		Arrays.fill(zeros, '0');
		padding.append(zeros);
		hex = new String(padding) + hex;
		int cnt = 0;
		for (int i = hex.length() - 1; i >= 0; i--){
			cnt++;
			result =  hex.substring(i, i+1) + result;
			if (cnt == 4){
				cnt = 0;
				result = "-" + result;
			}
		}
		if (result.startsWith("-")){
			result = result.substring(1, result.length());
		}
		return result;
	}

	public String getDeviceSoftwareVersion() {
		return telephonyManager.getDeviceSoftwareVersion();
	}

	/**
	 * Returns "" if reading the connection info throws; otherwise WifiInfo's MAC, which may be
	 * null, a case getUniqueId handles.
	 */
	public String getMacAddress() {
		String mac = "";
		try {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.e(TAG, "getMacAddress Error: " + e.getMessage());
		}

		return mac;
	}

	public int getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// 2: wifi, 1: mobile, 3: other connection, 0: not connected
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return 2;
			else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				return 1;
			else
				return 3;
		}
		return 0;
	}

	public String getPackageName() {
		return mContext.getPackageName();
	}

	/**
	 * Returns TelephonyManager.getDeviceId(), or "" when the call throws; a null result is logged
	 * and returned as null.
	 */
	public String getSubscriberId() {
		String deviceId;
		try {
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception ex) {
			Log.e(TAG, "getSubscriberId Error: " + ex.getMessage());
			deviceId = "";
		}
		if (deviceId == null) {
			Log.e(TAG, "device ID is unavailable");
		}

		return deviceId;
	}

	public boolean isNetworkConnected(Activity mActivity) {
		ConnectivityManager connMgr = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// False when there is no active network, or when its state is anything other than
		// CONNECTED.
		return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
	}

	public static boolean isTablet(Activity mActivity) {

		Context mContext = mActivity.getApplicationContext();
		// Masking keeps only the size bits, so LARGE and XLARGE layouts both count as a tablet.
		int texLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		return texLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;

	}
	
	
	/**
	 * With requestInfo false, the bundle holds only track ID, device key, OS and app versions,
	 * language-country, Wi-Fi IP, operator name, subscriber value and network type. With true it
	 * adds user agent, platform, brand, model, SDK version, screen size, RAM, CPU arch, MAC, the
	 * composite ID under "imei", an emulator flag and the package name.
	 */
	public Bundle getDeviceInfoBundle(boolean requestInfo) {
		Bundle request = new Bundle();
		request.putString("trackId", getTrackId());
		request.putString("deviceId", DeviceInfo.getDeviceId2(mContext));
		if (requestInfo) request.putString("userAgent", getUserAgent());
		if (requestInfo) request.putString("platform", "Android");

		if (requestInfo) request.putString("brandName", android.os.Build.BRAND);
		if (requestInfo) request.putString("brandModel", android.os.Build.MODEL);

		request.putString("osVersion", getOsVersion());
		request.putString("clientVersion", DeviceInfo.getVersionName(mContext));
		if (requestInfo) request.putString("sdkVersion", "1.0.2.3");
		if (requestInfo) request.putString("screenSize", getScreenSizeText());
		
		if (requestInfo){
			long value = DeviceInfo.getTotalMemory(mContext);
			// RAM comes in kilobytes from DeviceInfo.getTotalMemory, and the key is omitted when
			// the value is -1 or otherwise not positive.
			if (value > 0){
				request.putString("ram", String.valueOf(value));
			}
			
			String s = System.getProperty("os.arch");
			request.putString("cpu", s);
		}
		
		// Language from Locale.getDefault and country from the resources configuration, for
		// example "en-US".
		request.putString("sLang", getLanguageCode() + "-" + getCountry());
		request.putString("ipPrivate", getPrivateIp());
		
		if (requestInfo) request.putString("macAddress", getMacAddress());
		if (requestInfo) request.putString("imei", getDeviceId());
		
		request.putString("telcoId", getTelcoName());
		String imsi = getSubscriberId();
		// A lookup that throws adds "" under the key, while a null result omits the key.
		if (imsi != null){
			request.putString("imsi", imsi);
		}
		
		request.putString("networkType",
				String.valueOf(getNetworkType()));		
		if (requestInfo){
			if (isEmulator())
				request.putString("isVirtual", "1");
			else
				request.putString("isVirtual", "0");
		}
		if (requestInfo) request.putString("packageName", getPackageName());

		return request;
	}
	
    private boolean isEmulator() {
        // Returns true if any single check matches: a generic or unknown fingerprint, known
        // emulator model or product strings, a matching manufacturer, a generic brand and device
        // together, or the listed bootloader.
        return Build.FINGERPRINT.startsWith("generic")
        		|| Build.FINGERPRINT.startsWith("unknown")
        		|| Build.MODEL.contains("google_sdk")
        		|| Build.MODEL.contains("Emulator")
        		|| Build.MODEL.contains("Android SDK built for x86")
        		|| Build.MANUFACTURER.contains("Genymotion")
        		|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        		|| "google_sdk".equals(Build.PRODUCT)
        		|| "nox".equalsIgnoreCase(Build.BOOTLOADER);
        		
    }

}
