/*
 * Models an admin or room entry that Gson can fill from JSON. The annotated fields read the keys
 * "id", "name", "room_type", "avatar", "is_group", "is_admin", "creator_id" and "is_reply". isRead
 * and isShown keep their Java names and hold int state, and userId is filled only through its
 * setter.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

import com.google.gson.annotations.SerializedName;

public class MoboAdmin {
    /**
     * The JSON key "id" maps to adminId, so renaming this Java field leaves the wire key
     * unchanged, but changing the annotation value stops it being read.
     */
    @SerializedName("id")
    private String adminId;
    @SerializedName("name")
    private String name;
    @SerializedName("room_type")
    private String roomType;
    @SerializedName("avatar")
    private String avatar;
    /**
     * is_group, is_admin and is_reply are kept as the strings received, so any check on them must
     * compare strings rather than numbers.
     */
    @SerializedName("is_group")
    private String isGroup;
    @SerializedName("is_admin")
    private String isAdmin;
    @SerializedName("creator_id")
    private String creatorId;
    @SerializedName("is_reply")
    private String isReply;
    /**
     * Without a SerializedName, Gson matches these two fields by their Java names, and they stay 0
     * when the JSON lacks them.
     */
    private int isRead;
    private int isShown;
    /**
     * The part of an admin id of the form "12_3" before the first "_", set by the caller.
     */
    private String userId;

    /**
     * Gson can construct through this no-arg constructor, leaving any field missing from the JSON
     * at null or 0.
     */
    public MoboAdmin() {
    }

    /**
     * Sets every field except userId, which stays null until setUserId is called.
     */
    public MoboAdmin(String adminId, String name, String roomType, String avatar, String isGroup, String isAdmin, String creatorId, String isReply, int isRead, int isShown) {
        this.adminId = adminId;
        this.name = name;
        this.roomType = roomType;
        this.avatar = avatar;
        this.isGroup = isGroup;
        this.isAdmin = isAdmin;
        this.creatorId = creatorId;
        this.isReply = isReply;
        this.isRead = isRead;
        this.isShown = isShown;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIsShown(int isShown) {
        this.isShown = isShown;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setIsReply(String isReply) {
        this.isReply = isReply;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getName() {
        return name;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getAdminId() {
        return adminId;
    }

    public String getRoomType() {
        return roomType;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public String getIsReply() {
        return isReply;
    }

    public int getIsShown() {
        return isShown;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // userId is omitted here, so logged output never shows it.
        return "DBModelMoboAdmin{" +
                "adminId='" + adminId + '\'' +
                ", name='" + name + '\'' +
                ", roomType='" + roomType + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isGroup='" + isGroup + '\'' +
                ", isAdmin='" + isAdmin + '\'' +
                ", creatorId='" + creatorId + '\'' +
                ", isReply='" + isReply + '\'' +
                ", isRead=" + isRead +
                ", isShown=" + isShown +
                '}';
    }
}
