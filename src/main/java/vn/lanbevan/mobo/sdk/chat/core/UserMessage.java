/*
 * Maps a message's user_id and content from JSON into two Strings, exposed only through getters.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class UserMessage {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("content")
    private String content;

    public String getContent() {
        return content;
    }

    public String getUserId() {
        return userId;
    }
}
