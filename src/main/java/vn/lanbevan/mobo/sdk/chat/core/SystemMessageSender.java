/*
 * Holds one message with its sender's id, name and avatar plus content and time, all Strings. Gson
 * fills it from JSON, and setters let code build one or overwrite fields after parsing.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class SystemMessageSender {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("full_name")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("content")
    private String content;
    @SerializedName("time")
    private String time;

    public void setFullname(String fullname) {
        this.fullname = fullname;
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

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getFullname() {
        return fullname;
    }

    public String getUserId() {
        return userId;
    }

    public String getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Prints content without quotes, unlike the other fields, and logs under the label
        // ModelMoboMessage.
        return "ModelMoboMessage{" +
                "userId='" + userId + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", content=" + content +
                ", time='" + time + '\'' +
                '}';
    }
}
