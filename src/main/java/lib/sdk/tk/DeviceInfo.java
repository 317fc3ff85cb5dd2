/*
 * Static helpers that read app, display, account, network and telephony properties from Android
 * system services, and combine several hardware and platform identifiers into device keys. Most
 * readers catch failures and return a placeholder such as "0", "" or -1 instead of throwing.
 * getDeviceId2 joins the IMEI, ANDROID_ID, Wi-Fi MAC, SIM serial and Build.SERIAL and passes the
 * result through HashUtils.hash. getTrackId stores that key plus a timestamp in shared
 * preferences, so later calls reuse it. buildUniqueId hashes similar inputs with String.hashCode
 * and formats each with toHexWithDashes, and the advertising ID reaches a callback through
 * AdIdTask.
 */
package lib.sdk.tk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceInfo {
	private static final String TAG = "DeviceInfo";
	/**
	 * Returns "0" only when the lookup throws; otherwise it returns whatever WifiInfo reports,
	 * which may be null, so callers map null or empty to "0" themselves.
	 */
	public static String getWifiMacAddress(Context context) {
		  
	        String mac = "0";  
	        try {  
	            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
	            WifiInfo wifiInfo = wifiMan.getConnectionInfo(); 
	 
	            mac = wifiInfo.getMacAddress();  
	        } catch (Exception e) {  
	        	Log.e(TAG, "getMacAddress Error: " + e.getMessage());
	        }  
	            return mac;  
	 }
	
	/**
	 * Reads this app's own package info; returns "" when the package manager cannot find the
	 * package.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"getVersionName Error: "+e.getMessage());
		}
	
		return versionName;
	}
	 
	
	/**
	 * Same lookup as getVersionName, returning the integer versionCode, or 0 when the package is
	 * not found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersionCode Error: " + e.getMessage());
		}
		return versionCode;
	}

	/**
	 * Width in pixels from the resources' display metrics; unlike getScreenSize it does not go
	 * through the WindowManager.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Returns the first account name, in AccountManager order, that matches the platform email
	 * pattern, or "" when none matches.
	 */
	public static String getAccountEmail(Context context) {
		String accountEmail = "";
		final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if (EMAIL_ADDRESS.matcher(account.name).matches()) {
				accountEmail = account.name;
				break;
			}
		}
		return accountEmail;
	}
	/**
	 * Walks every network interface and returns the first non-loopback address of the requested
	 * family as uppercase text. With useIPv4 false, fe80::1%wlan0 becomes "FE80::1%WLAN0" and then
	 * "FE80::1". Returns "" when nothing matches or enumeration throws.
	 */
	public static String getIpAddress(boolean useIPv4) { 
        String ipv4 = "";
		try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()); 
            for (NetworkInterface intf : interfaces) { 
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses()); 
                for (InetAddress addr : addrs) { 
                    if (!addr.isLoopbackAddress()) { 
                        String sAddr = addr.getHostAddress().toUpperCase(); 
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                        if (useIPv4) { 
                            if (isIPv4) { 
                            	ipv4 = sAddr;
                            	return ipv4;
                            } 
                        } else { 
                            if (!isIPv4) { 
                                int delim = sAddr.indexOf('%'); // drop the IPv6 zone suffix 
                                if (delim >= 0) {
                                    sAddr = sAddr.substring(0, delim); 
                                }
                            	ipv4 = sAddr;
                                return ipv4;
                            } 
                        } 
                    } 
                } 
            } 
        } catch (Exception ex) { 
        	ipv4 = "";
        }
        return ipv4; 
}

	/**
	 * Builds a hashed device key from five parts joined by "-". The order is IMEI, ANDROID_ID,
	 * Wi-Fi MAC, SIM serial, Build.SERIAL. An empty or null SIM serial or MAC becomes "0", and
	 * getImei already maps missing values to "0".
	 */
	public static String getDeviceId2(Context context) {
		String deviceId = "";
		deviceId = getSimSerial(context);
		if(TextUtils.isEmpty(deviceId)){
			deviceId = "0";
		}
		String deviceId2 = getImei(context);
		String deviceId3 = Build.SERIAL;
		String deviceId4 = getWifiMacAddress(context);
		if(TextUtils.isEmpty(deviceId4)){
			deviceId4 = "0";
		}
		// Stays "0" only if Settings.Secure throws; a null return is concatenated below as the
		// text "null".
		String deviceId5 = "0";
		try {
			deviceId5 = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e(TAG, "getDeviceID2 Error: " + e.getMessage());
		}

		// The part order is baked into the hash, so reordering changes every key and every newly
		// generated track ID.
		deviceId = deviceId2 + "-" + deviceId5 + "-" + deviceId4 + "-"
				+ deviceId + "-" + deviceId3;
		deviceId = HashUtils.hash(deviceId);
		return deviceId;
	}
	
	/**
	 * This is for track Device id. It use for Tracking
	 */
	public static String getTrackId(Context context) {
		// The ID is generated once, when no value is stored: getDeviceId2 plus "_" plus the
		// current epoch milliseconds. Every later call reads it back. PhoneInformation.getTrackId
		// uses the same file and key, so both return one shared ID.
		SharedPreferences store = context.getSharedPreferences("lib.sdk.tk.Tracking", Context.MODE_PRIVATE);
		String trackId = store.getString("TRACK_ID", "");
		if(TextUtils.isEmpty(trackId)){
			trackId = getDeviceId2(context) + "_" + String.valueOf(System.currentTimeMillis());
			SharedPreferences.Editor editor = store.edit();
			editor.putString("TRACK_ID", trackId);
			// commit writes synchronously, so the ID is persisted before it is returned, at the
			// cost of blocking the calling thread.
			editor.commit();
		}
		return trackId;
	}
	/**
	 * Looks for a line that starts with value within a single read of at most 63 bytes, and
	 * returns the number on that line. It returns -1 on a read error, end of stream, a key not
	 * found in those bytes, or a number too large for an int. For input starting "MemTotal:
	 * 2048000 kB" with value "MemTotal", the match is at offset 0 and the result is 2048000.
	 */
	private static int readMemInfoValue(String value, FileInputStream fs) {
		byte[] buffer = new byte[63];
		int len;
		try {
			len = fs.read(buffer);
		} catch (IOException e) {
			return -1;
		}
		int j = 0;
		for (int i = 0; i < len; i++) {
			// Matching is tried only at line starts: offset 0, or the byte after a newline, which
			// the increment moves onto.
			if (buffer[i] == '\n' || i == 0) {
				if (buffer[i] == '\n')
					i++;
				for (j = i; j < len; j++) {
					if (buffer[j] != value.charAt(j - i)) {
						break;
					}
					// A match completes when value's last character has matched, so charAt never
					// indexes past the end of value.
					if (j - i == value.length() - 1) {
						try {
							return parseDigitsAt(buffer, j);
						} catch (NumberFormatException e) {
							return -1;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * From start, skips non-digits up to the end of the line, then parses the first run of digits;
	 * returns -1 if the line has none. A run too long for an int throws NumberFormatException,
	 * which readMemInfoValue turns into -1.
	 */
	private static int parseDigitsAt(byte[] buffer, int start) {
		int pos;
		for (pos = start; pos < buffer.length && buffer[pos] != '\n'; pos++) {
			if (buffer[pos] >= '0' && buffer[pos] <= '9') {
				int end;
				for (end = pos + 1; end < buffer.length; end++) {
					if (buffer[end] < '0' || buffer[end] > '9') {
						break;
					}
				}
				// With a high byte of 0, this String constructor maps each byte to the char of the
				// same value, covering buffer[pos] through buffer[end-1].
				return Integer.parseInt(new String(buffer, 0, pos, end - pos));
			}
		}
		return -1;
	}

	/**
	 * The advertising-ID lookup runs in doInBackground on a worker thread, and onPostExecute
	 * delivers the result on the main thread.
	 */
	private static class AdIdTask extends AsyncTask<Context, Void, String> {
		AdIdCallback callback = null;

		public AdIdTask(AdIdCallback callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(Context... context) {
			// Stays null when the lookup throws; onPostExecute turns null into "0" before the
			// callback sees it.
			String adid = null;
			try {
				adid = AdvertisingIdClient.getAdvertisingIdInfo(context[0]).getId();
			} catch (Exception e) {
				Log.e(TAG, "getAdId Error: " + e.getMessage());
			}

			return adid;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("deviceinfo", "adv == " + result);
			// The callback is optional; with a null callback the result is discarded.
			if (callback != null)
				callback.onAdIdFetched((result == null) ? "0" : result);

			super.onPostExecute(result);
		}

	}

	public interface AdIdCallback {
		public void onAdIdFetched(String adId);
	}

	/**
	 * Creates a new task on each call, because an AsyncTask instance can execute only once;
	 * execute must be called from the main thread.
	 */
	public static void fetchAdId(Context context, AdIdCallback callback) {
		new AdIdTask(callback).execute(context);
	}
	
	/**
	 * For example, isSdkBelow(16) returns true on API 15 and false on API 16.
	 */
	public static boolean isSdkBelow(int version)
	{
		return android.os.Build.VERSION.SDK_INT < version;
	}

	/**
	 * Formats an int as eight zero-padded lowercase hex digits in two groups of four. 255 gives
	 * "000000ff" and then "0000-00ff". -1 gives "ffff-ffff", because toHexString treats the value
	 * as unsigned.
	 */
	public static String toHexWithDashes(int value) {
		String result = "";
		StringBuffer padding = new StringBuffer();
		String hex = Integer.toHexString(value);
		int n = 8 - hex.length();

		char[] zeros = new char[n];
		Arrays.fill(zeros, '0');
		padding.append(zeros);
		hex = new String(padding) + hex;
		int cnt = 0;
		// Works from the rightmost digit and prepends a dash after every fourth. With eight digits
		// the result starts with a dash, which the check below strips.
		for (int i = hex.length() - 1; i >= 0; i--) {
			cnt++;
			result = hex.substring(i, i + 1) + result;
			if (cnt == 4) {
				cnt = 0;
				result = "-" + result;
			}
		}
		if (result.startsWith("-")) {
			result = result.substring(1, result.length());
		}
		return result;
	}
	
	/**
	 * Returns the fixed text "UnknowNetwork" when the operator name is null or empty.
	 */
	public static String getCarrierName(Context context){
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    String carrierName = manager.getNetworkOperatorName();
	    if(carrierName == null || carrierName.isEmpty()){
			carrierName = "UnknowNetwork";
		}

	    return carrierName;
	}
	
	/**
	 * Names only the four listed densities; any other densityDpi, such as 480, keeps the default
	 * "hdpi".
	 */
	public static String getDensityName(Context context){
	    int density = context.getResources().getDisplayMetrics().densityDpi;
	    String densityName = "hdpi";
	    switch(density){
	        case DisplayMetrics.DENSITY_LOW:
	        	densityName = "ldpi";
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	densityName = "mdpi";
	            break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	densityName = "hdpi";
	            break;
	        case DisplayMetrics.DENSITY_XHIGH:
	        	densityName = "xhdpi";
	            break;
	    }
	    return densityName;
	}
	
	public static Point getScreenSize(Context context){
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    Point point = new Point(metrics.widthPixels,metrics.heightPixels);
	    
	    return point;
	}
	
	/**
	 * Returns a composite device id, falling back to the ANDROID_ID of the device.
	 */
	public static String getAndroidId(Context context){
		// ANDROID_ID is read from Settings.Secure only when buildUniqueId returns null.
		String androidId = buildUniqueId(context);
		if (androidId == null){
			androidId = android.provider.Settings.Secure.getString(
			context.getContentResolver(),
			android.provider.Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}
	
	/**
	 * Hashes four parts in the order ANDROID_ID, IMEI, SIM serial, Wi-Fi MAC, each rendered by
	 * toHexWithDashes as two four-digit groups. Missing inputs are first replaced with
	 * "NoAndroidId", "NoTelephonyId" or "0". A missing SIM serial contributes the single group
	 * "0000" instead of two.
	 */
	private static String buildUniqueId(Context context){
	    String m_szDevIDShort = "NoTelephonyId";
	    String m_szAndroidID2 = getImei(context);
	    if (m_szAndroidID2 == null){
	    	m_szAndroidID2 = m_szDevIDShort;
	    }
	    String m_PhoneSim = getSimSerial(context);
	    
	    String m_szAndroidID= "NoAndroidId";
	    String m_szAndroidID3 = m_szAndroidID;
	    try {
	    	m_szAndroidID3 = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    	if (m_szAndroidID3 == null){
	    		m_szAndroidID3 = m_szAndroidID;
	    	}
	    } catch (Exception ex) {
	    }
	    String m_WLANMAC = getWifiMacAddress(context);
	    if (m_WLANMAC == null){
	    	m_WLANMAC = "0";
	    }
	    
		// Returned unchanged if any hashing step throws.
		String ad_id = "0000-0000-0000-0000";
	    try{
		    m_PhoneSim = (m_PhoneSim == null || m_PhoneSim == "") ? "0000" : toHexWithDashes(m_PhoneSim.hashCode());
		    m_szAndroidID3 = toHexWithDashes(m_szAndroidID3.hashCode());
		    m_szAndroidID2 = toHexWithDashes(m_szAndroidID2.hashCode());
			
			ad_id = m_szAndroidID3 + "-" + m_szAndroidID2 + "-" + m_PhoneSim + "-" + toHexWithDashes(m_WLANMAC.hashCode());
		}
		catch(Exception ex){}
	    return ad_id;
	}
	
	/**
	 * Returns total RAM in kilobytes. On API 16 and above it divides MemoryInfo.totalMem by 1024;
	 * otherwise it reads the MemTotal line of /proc/meminfo, which is already in kB. Returns -1
	 * when the file cannot be opened or parsed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static long getTotalMemory(Context context) {
	    // memInfo.totalMem not supported in pre-Jelly Bean APIs.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        am.getMemoryInfo(memInfo);
	        if (memInfo != null) {
	            return memInfo.totalMem / 1024L;
	        }
	    }

	    long size = -1L;
	    // Pre-Jelly Bean, we must scrape the /proc/meminfo file.
    	try{
    		FileInputStream finp = new FileInputStream("/proc/meminfo");
    		try{
    			size = readMemInfoValue("MemTotal", finp);
    		} finally {
    			// Closing in finally releases the file even when parsing returns early.
    			finp.close();
    		}
    	}
	    catch(IOException e){}
	    return size;
	}
	
	public static String getAccountEmails(Context context){
		final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		String accountEmail = "";
		for (Account account : accounts) {
			if (EMAIL_ADDRESS.matcher(account.name).matches()) {
				String email = account.name;
				if (!accountEmail.contains(email)) {
					accountEmail = (accountEmail.equals(""))?"":(accountEmail + "-");
					accountEmail += email;
				}
			}
		}
		return accountEmail;
	}
	
	/**
	 * 
	 * @param context
	 * @return IMEI code of Device
	 */
	public static String getImei(Context context){
		// Returns "0" when the telephony call throws or yields null or empty text, so the result
		// is never null or empty.
		String imeiCode = "0";
		try {
			imeiCode = ((TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, "getImei Error: " + e.getMessage());
		}
		if(TextUtils.isEmpty(imeiCode)){
			imeiCode = "0";
		}
		return imeiCode;
	}
	
	/**
	 * Returns "0" only when the lookup throws; a null or empty serial from TelephonyManager is
	 * passed through to the caller.
	 */
	public static String getSimSerial(Context context){
		String simID = "0";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			simID = tm.getSimSerialNumber();
		} catch (Exception e) {
			Log.e(TAG, "getSIMSerialNumber Error: " + e.getMessage());
		}
		return simID;
	}
}
