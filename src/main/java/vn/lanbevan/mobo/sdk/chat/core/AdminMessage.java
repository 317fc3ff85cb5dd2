/*
 * Holds one admin or game announcement record as Gson maps it from JSON. Each field takes the key
 * in its @SerializedName, and every value, even total_members, arrives as a String. Getters expose
 * six of the eight fields.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class AdminMessage {

    @SerializedName("desc")
    private String desc;
    @SerializedName("name")
    private String name;
    @SerializedName("game_id")
    private String gameId;
    @SerializedName("cover")
    private String cover;
    @SerializedName("download")
    private String download;
    @SerializedName("room_id")
    private String roomId;
    @SerializedName("total_members")
    private String totalMembers;
    @SerializedName("url")
    private String url;

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDownload() {
        return download;
    }

    public String getCover() {
        return cover;
    }

    public String getTotalMembers() {
        return totalMembers;
    }

    @Override
    public String toString() {
        // Logs under the label ModelAdminMessage rather than the class name, so log searches
        // should use that label. Unlike the getters, it also prints gameId and roomId.
        return "ModelAdminMessage{" +
                "desc='" + desc + '\'' +
                ", name='" + name + '\'' +
                ", gameId='" + gameId + '\'' +
                ", cover='" + cover + '\'' +
                ", download='" + download + '\'' +
                ", roomId='" + roomId + '\'' +
                ", totalMembers='" + totalMembers + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
