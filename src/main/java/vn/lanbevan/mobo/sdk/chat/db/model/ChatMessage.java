/*
 * Carries one chat message: its text, sender and group ids, a long timestamp, int group, type and
 * status values, and a cid string. It is built either with the nine-argument constructor or with
 * the no-arg constructor followed by setters.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * There is no equals or hashCode override, so two instances holding identical data stay distinct
 * in sets and maps. Only the same reference compares equal.
 */
public class ChatMessage {
    private long id;
    private String message;
    private String fromUserId;
    private String groupId;
    private long time;
    private int isGroup;
    private String cid;
    private int type;
    private int status;

    /**
     * Leaves numbers at 0 and strings at null until the setters fill them in.
     */
    public ChatMessage() {
    }

    public ChatMessage(long id, String message, String fromUserId, String groupId, long time, int isGroup, String cid, int type, int status) {
        this.id = id;
        this.message = message;
        this.fromUserId = fromUserId;
        this.groupId = groupId;
        this.time = time;
        this.isGroup = isGroup;
        this.cid = cid;
        this.type = type;
        // Every field is stored exactly as passed, with no range or null checks on the strings or
        // the int values.
        this.status = status;

    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public String getCid() {
        return cid;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The time is printed inside single quotes even though it is a long, like the string
        // fields, under the label "DBModelChatMessage".
        return "DBModelChatMessage{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", fromUserId='" + fromUserId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", time='" + time + '\'' +
                ", isGroup=" + isGroup +
                ", cid='" + cid + '\'' +
                ", type=" + type +
                ", status=" + status +
                '}';
    }
}
