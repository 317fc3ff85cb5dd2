/*
 * Holds the cached description of one group: numeric and string ids, name, avatar, four int values
 * and a session id. It is built only through its nine-argument constructor, after which every
 * field except total can be changed by a setter.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * There is no equals or hashCode override, so instances compare by reference only.
 */
public class GroupInfo {
    private long id;
    private String groupId;
    private String name;
    private String avatar;
    private int isGroup;
    private int groupType;
    private int isGroupPage;
    /**
     * total is set only by the constructor and has no setter, so a changed count requires building
     * a new GroupInfo.
     */
    private int total;
    private String sessionId;

    /**
     * With no no-arg constructor, every field must be supplied at creation. Values are stored as
     * given, so null strings and any int values are accepted.
     */
    public GroupInfo(long id, String groupId, String name, String avatar, int isGroup, int groupType, int isGroupPage, int total, String sessionId) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.avatar = avatar;
        this.isGroup = isGroup;
        this.groupType = groupType;
        this.isGroupPage = isGroupPage;
        this.total = total;
        this.sessionId = sessionId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setIsGroupPage(int isGroupPage) {
        this.isGroupPage = isGroupPage;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getIsGroupPage() {
        return isGroupPage;
    }

    public int getTotal() {
        return total;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Prints all nine fields, including total, under the label "DBModelGroupInfo".
        return "DBModelGroupInfo{" +
                "id=" + id +
                ", groupId='" + groupId + '\'' +
                ", name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isGroup=" + isGroup +
                ", groupType=" + groupType +
                ", isGroupPage=" + isGroupPage +
                ", total=" + total +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
