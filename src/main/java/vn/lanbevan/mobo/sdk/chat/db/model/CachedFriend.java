/*
 * Holds one cached friend record: a numeric id, display name, avatar string, three int flags and a
 * session id. The single constructor fills every field, and setters can change any of them
 * afterwards.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

public class CachedFriend {
    private long id;
    private String name;
    private String avatar;
    private int isOnline;
    private int isFriend;
    private int isRequest;
    private String sessionId;

    /**
     * This constructor is the only way to build one, so callers must supply every field. Values
     * are stored as given with no checks, so null strings and any int values pass straight
     * through.
     */
    public CachedFriend(long id, String name, String avatar, int isOnline, int isFriend, int isRequest, String sessionId) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.isOnline = isOnline;
        this.isFriend = isFriend;
        this.isRequest = isRequest;
        this.sessionId = sessionId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public void setIsRequest(int isRequest) {
        this.isRequest = isRequest;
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

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public int getIsRequest() {
        return isRequest;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The output is labelled "DBModelFriend" rather than with the class name, so log searches
     * should use that label. It lists all seven fields, with the string values wrapped in single
     * quotes.
     */
    @Override
    public String toString() {
        return "DBModelFriend{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", isOnline=" + isOnline +
                ", isFriend=" + isFriend +
                ", isRequest=" + isRequest +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }

}
