/*
 * Holds one session JSON object behind a lazily created singleton and offers one getter per known
 * key. setJson must be called before any getter, because every getter reads the object it parses.
 * Each getter reads its key with getString and passes the value through Utilities.encodeParam,
 * except getSecretKey, which returns the value unchanged. A missing key or any other JSONException
 * is printed and yields an empty string, so callers cannot tell an absent field from an empty one.
 */
package vn.lanbevan.sdk.event.mtsdk;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.utils.Utilities;

public class SDKProperties {
    /**
     * JSON key names; each getter reads exactly one of these.
     */
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_APP = "app";
    public static final String KEY_CHANNEL_CFG = "channel_cfg";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_FACEBOOK_ID = "facebook_id";
    public static final String KEY_MOBO_ID = "mobo_id";
    public static final String KEY_IP_USER = "ip_user";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_SECRET = "secret_key";
    public static final String KEY_TELCO = "telco";
    public static final String KEY_USER_AGENT = "user_agent";
    public static final String KEY_VERSION = "version";
    /**
     * Shared instance, created by getInstance on the first request.
     */
    static SDKProperties sdkProperties;
    public static final String KEY_LANG = "lang";

    /**
     * Parsed session JSON; it stays null until the first successful setJson.
     */
    JSONObject jObj;

    private SDKProperties() {
    }

    public void setJson(String json){
        try {
            // When parsing fails, the exception is printed and jObj keeps whatever object it held
            // before, so a bad string does not clear earlier values.
            jObj = new JSONObject(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static SDKProperties getInstance() {
        if (sdkProperties == null)
            sdkProperties = new SDKProperties();
        return sdkProperties;
    }

    public String getAccessToken() {
        String accessToken = "";
        try {
            // getString coerces non-string values, so a numeric token such as 123 comes back as
            // "123" before encoding.
            accessToken = jObj.getString(KEY_ACCESS_TOKEN);
            // If getString throws, this line is skipped and the empty default is returned.
            accessToken = Utilities.encodeParam(accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    public String getApp() {
        String app = "";
        try {
            app = jObj.getString(KEY_APP);
            app = Utilities.encodeParam(app);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return app;
    }

    public String getChannelCfg() {
        String channelCfg = "";
        try {
            channelCfg = jObj.getString(KEY_CHANNEL_CFG);
            channelCfg = Utilities.encodeParam(channelCfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelCfg;
    }

    public String getChannel() {
        String channel = "";
        try {
            channel = jObj.getString(KEY_CHANNEL);
            channel = Utilities.encodeParam(channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public String getDeviceID() {
        String deviceId = "";
        try {
            deviceId = jObj.getString(KEY_DEVICE_ID);
            deviceId = Utilities.encodeParam(deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    public String getFacebookID() {
        String fbID = "";
        try {
            fbID = jObj.getString(KEY_FACEBOOK_ID);
            fbID = Utilities.encodeParam(fbID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fbID;
    }

    public String getMoboID() {
        String moboID = "";
        try {
            moboID = jObj.getString(KEY_MOBO_ID);
            moboID = Utilities.encodeParam(moboID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moboID;
    }

    public String getIPUser() {
        String ipUser = "";
        try {
            ipUser = jObj.getString(KEY_IP_USER);
            ipUser = Utilities.encodeParam(ipUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ipUser;
    }

    public String getLang() {
        String lang = "";
        try {
            // Same pattern as the other encoded getters: a missing lang key gives an empty string.
            lang = jObj.getString(KEY_LANG);
            lang = Utilities.encodeParam(lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lang;
    }

    public String getPlatform() {
        String platform = "";
        try {
            platform = jObj.getString(KEY_PLATFORM);
            platform = Utilities.encodeParam(platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return platform;
    }

    public String getSecretKey() {
        String secretKey = "";
        try {
            // Unlike every other getter, this value does not pass through encodeParam and keeps
            // its original characters.
            secretKey = jObj.getString(KEY_SECRET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretKey;
    }

    public String getTelco() {
        String telco = "";
        try {
            telco = jObj.getString(KEY_TELCO);
            telco = Utilities.encodeParam(telco);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return telco;
    }

    public String getUserAgent() {
        String userAgent = "";
        try {
            userAgent = jObj.getString(KEY_USER_AGENT);
            userAgent = Utilities.encodeParam(userAgent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userAgent;
    }

    public String getVersion() {
        String version = "";
        try {
            // A numeric version such as 3 is coerced to "3" by getString before it is encoded.
            version = jObj.getString(KEY_VERSION);
            version = Utilities.encodeParam(version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }

}
