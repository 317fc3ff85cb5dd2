/*
 * Gson model of an error body with content, message and phone strings; each getter returns null
 * when its key is missing.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ErrorPayload {

    @SerializedName("content")
    String content;
    @SerializedName("message")
    String message;
    @SerializedName("phone")
    String phone;

    public String getContent() {
        return content;
    }

    public String getMessage() {
        return message;
    }

    public String getPhone() {
        return phone;
    }
}
