/*
 * Holds the body of one chat message under one- and two-letter JSON keys (M, T, CID, R, A, ID, N,
 * AV, H), which Gson maps onto readable field names. The constructor fills seven fields so a
 * message can be built in code. After that, setMessage is the only way to change a field.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class ChatPayload {

    @SerializedName("M")
    private String message;
    /**
     * Stored as a boxed Long, so a message whose JSON lacks T reads back as null rather than zero.
     */
    @SerializedName("T")
    private Long time;
    @SerializedName("CID")
    private String chatId;
    @SerializedName("R")
    private String roomId;
    @SerializedName("A")
    private String activityType;
    @SerializedName("ID")
    private String userId;
    @SerializedName("N")
    private String fullname;
    @SerializedName("AV")
    private String avatar;
    @SerializedName("H")
    private String hideMessage;

    /**
     * Leaves activityType and hideMessage at null. Only Gson can fill them, so a payload built
     * here returns null from getActivityType and getHideMessage.
     */
    public ChatPayload(String message, Long time, String chatId, String roomId, String userId, String fullname, String avatar) {
        super();
        this.message = message;
        this.time = time;
        this.chatId = chatId;
        this.roomId = roomId;
        this.userId = userId;
        this.fullname = fullname;
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getFullname() {
        return fullname;
    }

    public String getMessage() {
        return message;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getTime() {
        return time;
    }

    public String getChatId() {
        return chatId;
    }

    public String getHideMessage() {
        return hideMessage;
    }

    @Override
    public String toString() {
        return "ModelChatContent{" +
                "message='" + message + '\'' +
                ", time=" + time +
                ", chatId='" + chatId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", activityType='" + activityType + '\'' +
                ", userId='" + userId + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", hideMessage='" + hideMessage + '\'' +
                '}';
    }
}
