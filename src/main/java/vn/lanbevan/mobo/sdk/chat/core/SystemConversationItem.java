/*
 * Pairs a MoboAdmin room record with its latest SystemMessageSender message, Gson-mapped from
 * "room" and "last_message"; either is null when its key is absent.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;

public class SystemConversationItem {

    @SerializedName("room")
    private MoboAdmin room;
    @SerializedName("last_message")
    private SystemMessageSender lastMessage;

    public MoboAdmin getRoom() {
        return room;
    }

    public SystemMessageSender getLastMessage() {
        return lastMessage;
    }
}
