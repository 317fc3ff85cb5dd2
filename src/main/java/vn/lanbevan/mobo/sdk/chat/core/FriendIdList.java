/*
 * Maps a JSON object holding an array of friend ids under "friends" and one support-user record
 * under "support_user"; only the support user has a getter.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class FriendIdList {

    @SerializedName("friends")
    private String[] friends;
    @SerializedName("support_user")
    private CurrentChatRoom supportUser;

    public CurrentChatRoom getSupportUser() {
        return supportUser;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when the friends key was absent.
        return "ModelFriendIdList{" +
                "friends=" + Arrays.toString(friends) +
                ", supportUser=" + supportUser +
                '}';
    }
}
