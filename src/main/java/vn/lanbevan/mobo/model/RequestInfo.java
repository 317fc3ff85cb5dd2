/*
 * Holds one process-wide set of request and session parameters, each annotated with the JSON name
 * it takes when serialized. getInstance creates it lazily with every String field null and time
 * zero. The setters fill it in place, so all code sharing the instance sees each update. Only app
 * name, channel, language and version have getters; the other fields are not read back in this
 * class.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class RequestInfo {

    private static RequestInfo instance = null;

    @SerializedName("mobo_id")
    private String moboId;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("app")
    private String appName;

    @SerializedName("platform")
    private String platform;

    @SerializedName("phone")
    private String phone;

    @SerializedName("user_agent")
    private String userAgent;

    /**
     * Several wire names differ from the field names: app is appName, lang is language, ip_user is
     * ipUser and dtime is time.
     */
    @SerializedName("lang")
    private String language;

    @SerializedName("location")
    private String location;

    @SerializedName("ip_user")
    private String ipUser;

    @SerializedName("telco")
    private String telco;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("package_name")
    private String packageName;

    @SerializedName("channel")
    private String channel;

    @SerializedName("version")
    private String version;

    /**
     * This is a primitive long, so it is 0 until setTime is called, unlike the String fields,
     * which start null.
     */
    @SerializedName("dtime")
    private long time;

    @SerializedName("secret_key")
    private String secretKey;

    @SerializedName("sdk_version")
    private String sdkVersion;

    @SerializedName("facebook_id")
    private String facebookId;

    @SerializedName("channel_cfg")
    private String channelCfg;

    @SerializedName("tracking_info")
    private String trackingInfo;

    /**
     * The private constructor forces callers through getInstance and sets nothing itself.
     */
    private RequestInfo() {

    }

    /**
     * The first call creates the instance and later calls return it, so values set earlier persist
     * across requests.
     */
    public static RequestInfo getInstance() {
        if (instance == null)
            instance = new RequestInfo();

        return instance;
    }

    /**
     * The time is stored until replaced, so each request needs its own setTime call to carry a
     * fresh value.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public void setTelco(String telco) {
        this.telco = telco;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIpUser(String ipUser) {
        this.ipUser = ipUser;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Token, secret key and mobo ID replace the previous values in the shared object, so setting
     * them affects every later user of the instance.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setMoboId(String moboId) {
        this.moboId = moboId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setTrackingInfo(String trackingInfo) {
        this.trackingInfo = trackingInfo;
    }

    public void setChannelCfg(String channelCfg) {
        this.channelCfg = channelCfg;
    }

    public String getAppName() {
        return appName;
    }

    public String getChannel() {
        return channel;
    }

    public String getLanguage() {
        return language;
    }

    public String getVersion() {
        return version;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
