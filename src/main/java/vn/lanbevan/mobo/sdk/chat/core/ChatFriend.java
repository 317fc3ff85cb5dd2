package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

/**
 * A group page as C_GET_GROUP_PAGES lists it. The rate is a string of 0 to 5 stars.
 */
public class ChatFriend {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("rate")
    private String rate;
    @SerializedName("owner_id")
    private String ownerId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getRate() {
        return rate;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
