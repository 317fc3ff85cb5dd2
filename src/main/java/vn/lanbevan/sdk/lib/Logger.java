package vn.lanbevan.sdk.lib;

import android.text.TextUtils;
import android.util.Log;

/**
 * Tagged log of one SDK version. Errors also go to the log server once its domain is set.
 */
public class Logger {
	private static String deviceId = "";

	private String sdkVersion;
	private String domainURL;

	public Logger(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * Also sets the device id that every logger reports from then on.
	 */
	public Logger(String deviceId, String sdkVersion) {
		this(sdkVersion);
		Logger.deviceId = deviceId;
	}

	public void setDomainURL(String domainURL) {
		this.domainURL = domainURL;
	}

	public void d(String tag, String message) {
		Log.d(tag, "" + message);
	}

	public void i(String tag, String message) {
		Log.i(tag, "" + message);
	}

	public void w(String tag, String message) {
		Log.w(tag, "" + message);
	}

	public void e(String tag, String message) {
		Log.e(tag, "" + message);
		if (!TextUtils.isEmpty(domainURL)) {
			HTTPUtils.sendLog(domainURL, sdkVersion + "|" + deviceId + "|" + tag, "" + message);
		}
	}
}
