/*
 * Holds the session JSON shared across the event SDK as a lazily created singleton and exposes
 * each field by key. setJson parses the string once, and every getter reads from that parsed
 * object. Text getters pass their value through Utilities.encodeParam, except the secret key, and
 * return an empty string (or 0 for the time offset) when the read throws JSONException. LayerEvent
 * supplies the JSON and reads these values to build and sign its request URLs.
 */
package vn.lanbevan.sdk.event.view;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKProperties {

    /**
     * JSON keys read by the getters; KEY_SECRET and KEY_DTIME feed the signing in LayerEvent.
     */
    static final String KEY_MOBO_ID           = "mobo_id";
    static final String KEY_ACCESS_TOKEN      = "access_token";
    static final String KEY_CHANNEL           = "channel";
    static final String KEY_PLATFORM          = "platform";
    static final String KEY_USER_AGENT        = "user_agent";
    static final String KEY_TELCO             = "telco";
    static final String KEY_LANG              = "lang";
    static final String KEY_IP_USER           = "ip_user";
    static final String KEY_VERSION           = "version";
    static final String KEY_APP               = "app";
    static final String KEY_CHANNEL_CFG       = "channel_cfg";
    static final String KEY_FACEBOOK_ID       = "facebook_id";
    static final String KEY_DEVICE_ID         = "device_id";
    static final String KEY_SECRET            = "secret_key";
    static final String KEY_DTIME             = "dtime";
    static final String PACKAGE_NAME             = "package_name";

    /**
     * Created on the first getInstance call and then reused, so every caller sees the JSON last
     * passed to setJson.
     */
    static SDKProperties sdkProperties = null;

    public static SDKProperties getInstance() {
        if(sdkProperties == null) {
            sdkProperties = new SDKProperties();
        }
        return sdkProperties;
    }

    /**
     * Stays null until setJson parses successfully; a later parse failure keeps the previous
     * object.
     */
    JSONObject jObj;

    private SDKProperties() {
    }

    /**
     * Invalid JSON is only reported through the stack trace, and callers get no error signal.
     */
    public void setJson(String json) {
        try {
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each text getter starts from an empty string, so a missing key yields "". Otherwise it
     * returns the value after encodeParam, which LayerEvent decodes again before deriving its
     * token.
     */
    public String getMoboID() {
        String val = "";
        try {
            val = jObj.getString(KEY_MOBO_ID);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Used both in LayerEvent's signing source and as its access_token parameter.
     */
    public String getAccessToken() {
        String val = "";
        try {
            val = jObj.getString(KEY_ACCESS_TOKEN);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getChannel() {
        String val = "";
        try {
            val = jObj.getString(KEY_CHANNEL);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getPlatform() {
        String val = "";
        try {
            val = jObj.getString(KEY_PLATFORM);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getUserAgent() {
        String val = "";
        try {
            val = jObj.getString(KEY_USER_AGENT);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getTelco() {
        String val = "";
        try {
            val = jObj.getString(KEY_TELCO);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getLang() {
        String val = "";
        try {
            val = jObj.getString(KEY_LANG);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getIPUser() {
        String val = "";
        try {
            val = jObj.getString(KEY_IP_USER);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getVersion() {
        String val = "";
        try {
            val = jObj.getString(KEY_VERSION);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }
    public String getApp() {
        String val = "";
        try {
            val = jObj.getString(KEY_APP);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getChannelCfg() {
        String val = "";
        try {
            val = jObj.getString(KEY_CHANNEL_CFG);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getDeviceID() {
        String val = "";
        try {
            val = jObj.getString(KEY_DEVICE_ID);
            val = vn.lanbevan.sdk.event.utils.Utilities.encodeParam(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Unlike the other text getters, it is not passed through encodeParam; LayerEvent uses it
     * directly as the key for TOTPUtils.
     */
    public String getSecretKey() {
        String val = "";
        try {
            val = jObj.getString(KEY_SECRET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * A missing or non-numeric value leaves the default 0, so LayerEvent.getSecretKey adds no
     * offset to the device clock.
     */
    public long getDTime() {
        long val = 0;
        try {
            val = jObj.getLong(KEY_DTIME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }
}
