/*
 * Describes one group or page entry as Gson maps it: id, name, avatar, member count and several
 * flags, all kept as Strings. Flags such as is_group and is_page are therefore compared as text
 * rather than as booleans. Seven fields have getters, while on_notify and group_page_type appear
 * only in toString.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class GroupInfo {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("is_group")
    private String isGroup;
    @SerializedName("is_page")
    private String isPage;
    /**
     * The member count stays a String, so parse it before comparing sizes, since "10" sorts before
     * "9" as text.
     */
    @SerializedName("total_members")
    private String totalMembers;
    @SerializedName("room_type")
    private String roomType;
    @SerializedName("on_notify")
    private String onNotify;
    @SerializedName("group_page_type")
    private String groupPageType;

    public String getAvatar() {
        return avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRoomType() {
        return roomType;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public String getIsPage() {
        return isPage;
    }

    public String getTotalMembers() {
        return totalMembers;
    }

    @Override
    public String toString() {
        return "ModelGroupInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isGroup='" + isGroup + '\'' +
                ", isPage='" + isPage + '\'' +
                ", totalMembers='" + totalMembers + '\'' +
                ", roomType='" + roomType + '\'' +
                ", onNotify='" + onNotify + '\'' +
                ", groupPageType='" + groupPageType + '\'' +
                '}';
    }
}
