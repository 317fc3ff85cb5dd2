/*
 * Describes one user entry with name, avatar, online state and friend flags. Gson fills the server
 * keys, and setters let code build or patch an entry. The two extra flags, checked and isSearched,
 * carry no @SerializedName, so Gson would use those field names as JSON keys. Identity rests on id
 * alone, so lists and hash sets keep one entry per id whatever the other fields say. Flags such as
 * is_friend and is_online stay Strings, while online is an Integer that may be null.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class ChatItem {

    @SerializedName("id")
    private String id;
    @SerializedName("username")
    private String userName;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("is_blocked")
    private String isBlocked;
    /**
     * There are two separate online fields: online is a nullable Integer from the "online" key,
     * and isOnline is a String from "is_online". Neither is derived from the other.
     */
    @SerializedName("online")
    private Integer online;
    @SerializedName("is_online")
    private String isOnline;
    @SerializedName("is_friend")
    private String isFriend;
    @SerializedName("is_request")
    private String isRequest;
    /**
     * Selection state that is changed only through setChecked; it starts false.
     */
    private boolean checked;
    private boolean isSearched = false;

    public void setOnline(Integer online) {
        this.online = online;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setIsFriend(String isFriend) {
        this.isFriend = isFriend;
    }

    public void setIsRequest(String isRequest) {
        this.isRequest = isRequest;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }

    /**
     * Equality is by id only. Entries with the same id but different names or flags are equal, and
     * two entries whose id is null are also equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eqObj = true;
        if (this == obj)
            eqObj = true;

        else if (obj == null)
            eqObj = false;

        else if (getClass() != obj.getClass())
            eqObj = false;

        else {
            ChatItem other = (ChatItem) obj;
            if (id == null) {
                if (other.id != null)
                    eqObj = false;
            } else if (!id.equals(other.id))
                eqObj = false;
        }
        return eqObj;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFullName() {
        return fullName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        /**
         * @noinspection HashCodeUsesNonFinalVariable
         */
        final int prime = 31;
        int result;

        // Mirrors equals by hashing id alone: a null id gives 31, and an id of "7" (hash 55) gives
        // 86.
        if (this.id == null) {
            result = 0;
        } else {
            result = this.id.hashCode();
        }

        result = prime + result;
        return result;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOnline() {
        return online;
    }

    public String getIsFriend() {
        return isFriend;
    }

    public String getIsRequest() {
        return isRequest;
    }

    public String getIsOnline() {
        return isOnline;
    }

    @Override
    public String toString() {
        // Logs under the label ModelFriend and prints both local flags, checked and isSearched,
        // next to the JSON fields.
        return "ModelFriend{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isBlocked='" + isBlocked + '\'' +
                ", online=" + online +
                ", isOnline='" + isOnline + '\'' +
                ", isFriend='" + isFriend + '\'' +
                ", isRequest='" + isRequest + '\'' +
                ", isChecked=" + checked +
                ", isSearched=" + isSearched +
                '}';
    }
}
