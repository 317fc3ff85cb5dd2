/*
 * Holds one message as received for display: sender id, full name, avatar, group id, text, a time
 * kept as a string, a cid, an activity type and an isLast int. It also carries a checked flag.
 * Equality and hashing depend only on cid, so sets and maps treat messages with the same cid as
 * one entry whatever their other fields hold.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

public class MoboMessage {
    private long id;
    private String userId;
    private String fullname;
    private String avatar;
    private String groupId;
    private String message;
    /**
     * time is a String here, unlike the long in ChatMessage, so any numeric use of it needs
     * parsing first.
     */
    private String time;
    private String cid;
    private String activityType;
    private int isLast;
    /**
     * checked is not part of the constructor, equals, hashCode or toString. It starts false,
     * changes only through setChecked, and toggling it never moves the object within a hash set.
     */
    private boolean checked;

    public MoboMessage() {
    }

    public MoboMessage(long id, String userId, String fullname, String avatar, String groupId, String message, String time, String cid, String activityType, int isLast) {
        this.id = id;
        this.userId = userId;
        this.fullname = fullname;
        this.avatar = avatar;
        this.groupId = groupId;
        this.message = message;
        this.time = time;
        this.cid = cid;
        this.activityType = activityType;
        this.isLast = isLast;

    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setIsLast(int isLast) {
        this.isLast = isLast;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) result = true;
        else if (!(o instanceof MoboMessage)) result = false;
        else {
            MoboMessage that = (MoboMessage) o;
            // Two messages with null cids are equal, and a null cid never equals a non-null one.
            // For example, cids "a" and "a" match even when the ids and texts differ.
            result = cid != null ? cid.equals(that.cid) : that.cid == null;
        }
        return result;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFullname() {
        return fullname;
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

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null cid and the cid's own hash otherwise, matching equals. Calling
        // setCid while the object is in a HashSet or is a HashMap key leaves it in the wrong
        // bucket.
        int result = cid != null ? cid.hashCode() : 0;
        return result;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getIsLast() {
        return isLast;
    }

    public String getCid() {
        return cid;
    }

    public String getTime() {
        return time;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // The user id is printed under the label "userID", and checked is left out.
        return "DBModelMoboMessage{" +
                "id=" + id +
                ", userID='" + userId + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", groupId='" + groupId + '\'' +
                ", message='" + message + '\'' +
                ", time='" + time + '\'' +
                ", cid='" + cid + '\'' +
                ", activityType='" + activityType + '\'' +
                ", isLast=" + isLast +
                '}';
    }
}
