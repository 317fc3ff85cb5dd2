/*
 * Represents one conversation row: group id, last message text and time, read and admin flags, and
 * a user id. Equality and hashing rest only on the numeric id, and every other field can be
 * changed freely through setters.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

public class ChatConversation {
    private long id;
    private String groupId;
    private String lastMessage;
    private long lastTime;
    private int isRead;
    private String userId;
    private int isAdmin;

    /**
     * Leaves id at 0 and every other field at its default, so objects built this way compare equal
     * to one another until setId gives them distinct ids.
     */
    public ChatConversation() {
    }

    public ChatConversation(long id, String groupId, String lastMessage, long lastTime, int isRead, String userId, int isAdmin) {
        this.id = id;
        this.groupId = groupId;
        this.lastMessage = lastMessage;
        this.lastTime = lastTime;
        this.isRead = isRead;
        this.userId = userId;
        this.isAdmin = isAdmin;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) result = true;
        else if (!(o instanceof ChatConversation)) result = false;
        else {
            ChatConversation other = (ChatConversation) o;
            // Equality ignores every field except id, so two conversations with the same id but
            // different group ids or messages are equal. Changing id with setId while the object
            // is in a HashSet or is a HashMap key breaks later lookups.
            result = !(id != other.id);
        }
        return result;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, which keeps it
        // consistent with equals. For example, id 0x100000002 gives 1 XOR 2 = 3.
        return (int) (id ^ (id >>> 32));
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getIsRead() {
        return isRead;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "DBModelChatRecent{" +
                "id=" + id +
                ", groupId='" + groupId + '\'' +
                ", lastMessage='" + lastMessage + '\'' +
                ", lastTime=" + lastTime +
                ", isRead=" + isRead +
                ", userId='" + userId + '\'' +
                ", isAdmin=" + isAdmin +
                '}';
    }
}
