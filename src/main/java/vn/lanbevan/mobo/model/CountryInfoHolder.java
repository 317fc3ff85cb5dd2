/*
 * Holds one shared copy of a configuration response: device id, link, location, message, kick
 * settings, country phone prefix and icon, a multi flag and password rule fields. getInstance
 * creates an empty holder on first use, and setInstance swaps in another object, typically one
 * built by Gson, as the one that later getInstance calls return. A holder built with new has
 * non-null kickUser and country because of their field initializers. CountryInfo substitutes fixed
 * defaults for an empty prefix or icon.
 */
package vn.lanbevan.mobo.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class CountryInfoHolder {

    /**
     * Lazily creates an empty holder when none is installed; until setInstance is called, callers
     * get the defaults, such as prefix "84".
     */
    public static CountryInfoHolder getInstance() {
        if (instance == null) {
            instance = new CountryInfoHolder();
        }

        return instance;
    }

    /**
     * Even though it is an instance method, it writes the static field, so calling it on any
     * holder replaces the one shared through getInstance.
     */
    public void setInstance(CountryInfoHolder instance) {
        CountryInfoHolder.instance = instance;
    }

    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("link")
    private String link;
    @SerializedName("location")
    private String location;
    @SerializedName("message")
    private String message;
    @SerializedName("kick_user")
    private KickSetting kickUser = new KickSetting();

    @SerializedName("country")
    private CountryInfo country = new CountryInfo();

    @SerializedName("is_multi")
    boolean multi;

    @SerializedName("preg_password")
    private String pregPassword;
    @SerializedName("message_password")
    private String messagePassword;
    @SerializedName("trackingTune")
    private int trackingTune = 0;

    public String getDeviceId() {
        return deviceId;
    }

    public String getLink() {
        return link;
    }

    public String getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }

    public KickSetting getKickUser() {
        return kickUser;
    }

    public CountryInfo getCountry() {
        return country;
    }

    public boolean isMulti() {
        return multi;
    }

    public String getPregPassword() {
        return pregPassword;
    }

    public String getMessagePassword() {
        return messagePassword;
    }

    @Override
    public String toString() {
        return "ModelInformation [link=" + link + ", message=" + message
                + ", isMulti=" + multi + ", deviceId=" + deviceId + "]";
    }

    /**
     * Getters fall back to fixed values when the server sends nothing or an empty string.
     */
    public class CountryInfo {
        @SerializedName("phone")
        private String prefix;
        @SerializedName("icon")
        private String avatar;

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getAvatar() {
            // TextUtils.isEmpty treats null and "" alike, so an icon of "" or a missing icon
            // returns "countryAvatar".
            return !TextUtils.isEmpty(avatar) ? avatar : "countryAvatar";
        }

        public String getPrefix() {
            // A null or "" phone value returns "84"; any other value, such as "1", is returned
            // unchanged.
            return !TextUtils.isEmpty(prefix) ? prefix : "84";
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * duration and status are primitives, so absent keys leave 0 and false.
     */
    public class KickSetting {

        @SerializedName("duration")
        private int duration;
        @SerializedName("status")
        private boolean status;

        public int getDuration() {
            return duration;
        }

        public boolean isStatus() {
            return status;
        }
    }

    private static CountryInfoHolder instance;
}
