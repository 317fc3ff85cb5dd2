/*
 * Identifies a chat counterpart by id, full name and avatar, read from JSON through Gson.
 * ChatSettings keeps one as its support user, and FriendIdList carries one under support_user.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class CurrentChatRoom {

    @SerializedName("id")
    private String id;
    /**
     * Gson fills game_id, but it can be read only through toString, which logs under the label
     * ModelSupportUser.
     */
    @SerializedName("game_id")
    private String gameId;
    @SerializedName("full_name")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public String getFullname() {
        return fullname;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ModelSupportUser{" +
                "id='" + id + '\'' +
                ", gameId='" + gameId + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                '}';
    }

}
