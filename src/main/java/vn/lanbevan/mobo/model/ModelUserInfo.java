/*
 * Gson model of the user info reply. It holds display and media fields, the SmartFox server
 * address, a ping value, service and package identifiers, an integer friend_changed value, the
 * language and game-master chat room data.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.sdk.chat.core.CurrentChatRoom;

public class ModelUserInfo {
    /**
     * fullName and smartfoxIp have no getters here and appear only in toString.
     */
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("media_url")
    private String mediaUrl;
    /**
     * The port is kept as a string, so callers must convert it wherever a number is needed.
     */
    @SerializedName("smartfox_ip")
    private String smartfoxIp;
    @SerializedName("smartfox_port")
    private String smartfoxPort;
    @SerializedName("link")
    private String link;
    /**
     * ping and friendChanged are primitives, so keys missing from the reply read as zero.
     */
    @SerializedName("ping")
    private long ping;
    @SerializedName("mobo_service_id")
    private String moboServiceId;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("friend_changed")
    private int friendChanged;
    @SerializedName("language")
    private String language;
    /**
     * gm_info is parsed into a CurrentChatRoom and stays null when the key is absent.
     */
    @SerializedName("gm_info")
    private CurrentChatRoom gameMaster;

    public ModelUserInfo() {

    }

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return link;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getSmartfoxPort() {
        return smartfoxPort;
    }

    public long getPing() {
        return ping;
    }

    public String getMoboServiceId() {
        return moboServiceId;
    }

    public int getFriendChanged() {
        return friendChanged;
    }

    public CurrentChatRoom getGameMaster() {
        return gameMaster;
    }

    /**
     * Prints every field, including the nested game-master object through its own toString.
     */
    public String toString() {
        return "ModelUserInfo{" +
                "fullName='" + fullName + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", smartfoxIp='" + smartfoxIp + '\'' +
                ", smartfoxPort='" + smartfoxPort + '\'' +
                ", link='" + link + '\'' +
                ", ping=" + ping +
                ", moboServiceId='" + moboServiceId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", friendChanged=" + friendChanged +
                ", language='" + language + '\'' +
                ", gameMaster=" + gameMaster +
                '}';
    }
}
