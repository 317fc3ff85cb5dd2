/*
 * Builds the SDK's channel, graph domain, app version, language and app name once, when the first
 * getInstance call constructs the singleton, and then serves them through getters. The channel
 * comes from the install referrer saved in shared preferences under "utm_source". If that is
 * empty, it comes from META-INF/config.properties on the class path, and then from a built-in
 * literal. The version and name are read through MoboSDK's current activity, so that activity must
 * already be set before the first getInstance call. getConfigChannel reads the properties file's
 * channel on its own, ignoring the referrer.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Properties;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;

public class AppConfig {

	static AppConfig instance = null;

	private String appName = "";
	private String channel = "";
	private String channelFromConfig = "";

	/**
	 * Filled only when the fallback path loads config.properties without error; otherwise it stays
	 * "".
	 */
	public String getChannelCfg() {
		return channelCfg;
	}

	private String graphDomain = "";
	private String appVersion = "";
	private String language = "";

	private String channelCfg = "";

	public String getGraphDomain() {
		return graphDomain;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	Context context;
	/**
	 * Shared by loadProperties and getConfigChannel; each load adds to or overwrites keys in this
	 * same object.
	 */
	final Properties properties = new Properties();

	private AppConfig(Context c) {
		this.context = c;
		loadProperties();
	}

	/**
	 * The Context is used only on the first call, which creates the instance; later calls return
	 * the cached instance and ignore their argument.
	 */
	public static AppConfig getInstance(Context c) {
		if (instance == null) {
			instance = new AppConfig(c);
		}
		return instance;
	}

	private void loadProperties() {
		SdkLogger.getInstance().debug("MoboSdkProperties", "load properties");
		SharedPreferences sharedPreferences = context.getSharedPreferences("MESDK_InstallPrefrences", Context.MODE_PRIVATE);
		try {
			channel = sharedPreferences.getString("utm_source", "");
			SdkLogger.getInstance().debug("MoboSdkProperties", "sChannel = " + channel);
		} catch (ClassCastException error) {
			channel = "";
			SdkLogger.getInstance().debug("MoboSdkProperties", "Exception = " + error.getMessage());
		}
		if (channel == null || "".equals(channel)) {
			try {
				InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/config.properties");

				// A missing resource gives a null stream, which makes load throw; the catch below
				// then sets the default channel.
				properties.load(is);
				channel = properties.getProperty("channel", "1" + "|" + "mobo" + "|" + "1" + "." + "0" + "." + "0");
				channelCfg = channel;
				graphDomain = properties.getProperty("graphDomain", "");
			} catch (Exception e) {
				// Only the channel gets a value here, so channelCfg and graphDomain stay "".
				channel = "1" + "|" + "mobo" + "|" + "1" + "." + "0" + "." + "0";
			}
		}

		// A null activity fails with a NullPointerException at the next call, which only catches
		// NameNotFoundException.
		Activity activity = MoboSDK.getInstance().getActivity();

		try {
			PackageInfo manager = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appVersion = manager.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			SdkLogger.getInstance().error("MoboSdkProperties", "loadProperties Error: " + e.getMessage());
		}
		// Only codes 0 and 1 are mapped; any other code leaves language as "".
		int currentLang = AppGuiManager.getInstance().getLanguageCode();
		if (currentLang == 0) {
			language = "vi";
		} else if (currentLang == 1) {
			language = "en";
		}
		appName = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("mobosdk_app"));
	}

	/**
	 * Lazily caches the properties file's own channel. Because an empty result counts as not
	 * cached, a missing file or key is looked up again on every call.
	 */
	public String getConfigChannel() {
		if (TextUtils.isEmpty(channelFromConfig)) {
			try {
				InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/config.properties");

				properties.load(is);
				channelFromConfig = properties.getProperty("channel", "");
			} catch (Exception e) {
				channelFromConfig = "";
			}
		}
		return channelFromConfig;
	}

	public String getChannel() {
		return channel;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getLanguage() {
		return language;
	}

	public String getAppName() {
		return appName;
	}
}
