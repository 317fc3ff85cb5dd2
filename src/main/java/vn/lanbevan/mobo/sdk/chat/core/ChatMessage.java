/*
 * Carries a message with a type and a number as three Gson-mapped Strings, each read and written
 * through plain getters and setters.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class ChatMessage {

    @SerializedName("type")
    private String type;
    @SerializedName("message")
    private String message;
    @SerializedName("number")
    private String number;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Logs under the label ModelChatMessageFroMeButton, not the class name, which matters when
        // searching logs for these objects.
        return "ModelChatMessageFroMeButton{" +
                "type='" + type + '\'' +
                ", message='" + message + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
