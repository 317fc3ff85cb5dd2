/*
 * Process-wide singleton that holds a JSON configuration and keeps a persistent stack of recall
 * entries. setJson parses the configuration, and each getter reads one field, passing most strings
 * through Utilities.encodeParam while getSDKVersion, getLocation, getPackageName, getTrackingInfo
 * and getSecretKey return them raw; a missing field yields an empty string, or 0 for getDTime.
 * Recall entries live in a private SharedPreferences file: pushRecall adds one on top, loadRecall
 * copies the top one into recallURL and recallParamToken, and delRecall removes it, so entries
 * come back newest first.
 */
package vn.lanbevan.paymentsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.me.utils.Log;
import com.me.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSDKProperties {
  /**
   * Created lazily on the first getInstance call and shared from then on.
   */
  static PaymentSDKProperties payProperties = null;
  static final String KEY_SDKVERSION = "sdk_version";
  static final String KEY_ACCESS_TOKEN = "access_token";
  static final String KEY_APP = "app";
  static final String KEY_TELCO = "telco";
  static final String KEY_DEVICE_ID = "device_id";
  static final String KEY_CHANNEL = "channel";
  static final String KEY_CHANNEL_CFG = "channel_cfg";
  static final String KEY_DTIME = "dtime";
  static final String KEY_IP = "ip";
  static final String KEY_LANG = "lang";
  static final String KEY_LOCATION = "location";
  static final String KEY_PACKAGENAME = "package_name";
  static final String KEY_SECRET = "secret_key";
  static final String KEY_TRACKING_INFO = "tracking_info";
  static final String KEY_USER_AGENT = "user_agent";
  static final String KEY_VERSION = "version";
  static final String KEY_REQUEST_TIME = "request_time";
  static final String KEY_LANGUAGE = "language";
  static final String KEY_IP_USER = "ip_user";
  static final String KEY_PLATFORM = "platform";
  static final String KEY_MOBO_ID = "mobo_id";
  /**
   * recallExist holds the entry count; entry n is stored under recallurl and recallparam with n
   * appended, e.g. recallurl3 and recallparam3 for the third.
   */
  static final String KEY_EXIST= "recallExist";
  static final String KEY_URL= "recallurl";
  static final String KEY_PARAM= "recallparam";
  /**
   * Set by loadRecall; meaningful only after it returns true.
   */
  String recallURL,recallParamToken;
  JSONObject jObj;
  /**
   * Name of the private preferences file holding the recall entries.
   */
  private static final String PREFS_NAME = "ppanillacerotua150205";

  public static PaymentSDKProperties getInstance() {
    if (payProperties == null) {
      payProperties = new PaymentSDKProperties();
    }
    return payProperties;
  }

  private PaymentSDKProperties() {

  }

  public String getSDKVersion() {
    String sRet = "";
    try {
      // A JSONException from a missing key is caught and printed, so callers get the empty default
      // instead of an exception.
      sRet = jObj.getString(KEY_SDKVERSION);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getAccessToken() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_ACCESS_TOKEN));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getApp() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_APP));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getTelco() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_TELCO));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getDeviceID() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_DEVICE_ID));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getChannel() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_CHANNEL));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getChannelCfg() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_CHANNEL_CFG));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public long getDTime() {
    long lRet = 0L;
    try {
      // A missing key leaves the default 0.
      lRet = jObj.getLong(KEY_DTIME);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return lRet;
  }

  /**
   * Reads ip_user, not ip, so it returns the same value as getIPUser.
   */
  public String getIP() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_IP_USER));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getLang() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_LANG));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getLocation() {
    String sRet = "";
    try {
      sRet = jObj.getString(KEY_LOCATION);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getPackageName() {
    String sRet = "";
    try {
      sRet = jObj.getString(KEY_PACKAGENAME);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getTrackingInfo() {
    String sRet = "";
    try {
      sRet = jObj.getString(KEY_TRACKING_INFO);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getUserAgent() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_USER_AGENT));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getVersion() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_VERSION));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getSecretKey() {
    String sRet = "";
    try {
      sRet = jObj.getString(KEY_SECRET);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getRequestTime() {
    // Seconds since the epoch from the current clock, not from the JSON: 1234567 ms becomes
    // "1234".
    return String.valueOf(System.currentTimeMillis() / 1000);
  }

  /**
   * Reads lang, so it returns the same value as getLang.
   */
  public String getLanguage() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_LANG));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getIPUser() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_IP_USER));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getPlatform() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_PLATFORM));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public String getMoboID() {
    String sRet = "";
    try {
      sRet = Utilities.encodeParam(jObj.getString(KEY_MOBO_ID));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return sRet;
  }

  public void setJson(String json) {
    // The JSON holds the access token and secret key, so its content is not logged
    Log.debug("setJson");
    try {
      // A parse failure throws before the assignment, so a malformed string leaves the previous
      // configuration in place; a first successful setJson has to come before any getter.
      jObj = new JSONObject(json);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  /**
   * The count is raised first and the entry written under the new number: with two entries stored,
   * the new one becomes recallurl3 and recallparam3 and the count 3. commit writes synchronously,
   * so the entry is stored when this returns.
   */
  public void pushRecall(Context context,String URL,String param){
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    int nRecallExist = settings.getInt(KEY_EXIST, 0);
    nRecallExist ++;
    Log.debug("PaymentSDK",nRecallExist+"pushRecall: "+URL);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_EXIST, nRecallExist);
    editor.putString(KEY_URL+nRecallExist, URL);
    editor.putString(KEY_PARAM+nRecallExist, param);
    editor.commit();
  }
  /**
   * Reads just the entry numbered by the current count, the newest, and returns true when both its
   * URL and param exist; with a count of 0 the fields keep their earlier values.
   */
  public boolean loadRecall(Context context){
    boolean bRet = false;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    int nRecallExist = settings.getInt(KEY_EXIST, 0);
    if (nRecallExist > 0){
      recallURL = settings.getString(KEY_URL+nRecallExist,null);
      recallParamToken = settings.getString(KEY_PARAM+nRecallExist,null);
      if (recallURL != null && recallParamToken != null){
        Log.debug("PaymentSDK",nRecallExist+"loadRecall: "+recallURL);
        bRet = true;
      }else{
        Log.debug("PaymentSDK","loadRecall empty");
      }
    }else{
      Log.debug("PaymentSDK","loadRecall empty");
    }
    return bRet;
  }
  /**
   * Removes the newest entry and lowers the count, so the next loadRecall returns the one pushed
   * before it; a count of 0 changes nothing. Called after a successful loadRecall, it discards
   * exactly the entry just loaded.
   */
  public void delRecall(Context context){
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    int nRecallExist = settings.getInt(KEY_EXIST, 0);
    if (nRecallExist == 0){
      Log.debug("delRecall empty");
    }else{
      Log.debug("PaymentSDK", "delRecall at "+nRecallExist);
      SharedPreferences.Editor editor = settings.edit();
      editor.remove(KEY_URL+nRecallExist);
      editor.remove(KEY_PARAM+nRecallExist);
      nRecallExist--;
      editor.putInt(KEY_EXIST, nRecallExist);
      editor.commit();
    }
  }
}
