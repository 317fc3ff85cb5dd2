/*
 * Models one row of a recent-conversations list as two nested JSON objects: a room, mapped into
 * Room, and the newest message in it, mapped into LastMessage. Both nested types are non-static
 * inner classes with getters only, no setters. Every field, including times, flags and member
 * counts, stays a String. Callers compare flags such as is_group as text and must parse time
 * before ordering rows.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import com.google.gson.annotations.SerializedName;

public class RecentConversation {

    /**
     * Either nested object is null when its key is missing from the JSON, so check for null before
     * chaining calls such as getRoom().getRoomId().
     */
    @SerializedName("room")
    private Room room;
    @SerializedName("last_message")
    private LastMessage lastMessage;

    public Room getRoom() {
        return room;
    }

    public LastMessage getLastMessage() {
        return lastMessage;
    }

    @Override
    public String toString() {
        return "ModelRecentConversation{" +
                "room=" + room +
                ", lastMessage=" + lastMessage +
                '}';
    }

    /**
     * As a non-static inner class, an instance created with new needs an enclosing
     * RecentConversation instance.
     */
    public class LastMessage {

        /**
         * userId and avatar have no getters and appear only in toString.
         */
        @SerializedName("user_id")
        private String userId;
        @SerializedName("full_name")
        private String fullName;
        @SerializedName("avatar")
        private String avatar;
        @SerializedName("content")
        private String content;
        /**
         * Time arrives as a String here, unlike the Long T field in ChatPayload, so any conversion
         * is up to the caller.
         */
        @SerializedName("time")
        private String time;

        public String getContent() {
            return content;
        }

        public String getFullName() {
            return fullName;
        }

        public String getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "ModelLastMessage{" +
                    "userId='" + userId + '\'' +
                    ", fullName='" + fullName + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", content='" + content + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }

    public class Room {

        /**
         * The room id comes from the JSON key "id" but is stored in roomId and returned by
         * getRoomId.
         */
        @SerializedName("id")
        private String roomId;
        @SerializedName("name")
        private String name;
        @SerializedName("avatar")
        private String avatar;
        @SerializedName("is_group")
        private String isGroup;
        @SerializedName("creator_id")
        private String creatorId;
        @SerializedName("is_support")
        private String isSupport;
        @SerializedName("is_page")
        private String isPage;
        @SerializedName("on_notify")
        private String onNotify;
        @SerializedName("friend_id")
        private String friendId;
        @SerializedName("room_type")
        private String roomType;
        /**
         * Mapped from total_members and returned as text by getMemberCount.
         */
        @SerializedName("total_members")
        private String memberCount;
        @SerializedName("deleted")
        private String deleted;

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getIsGroup() {
            return isGroup;
        }

        public String getIsPage() {
            return isPage;
        }

        public String getIsSupport() {
            return isSupport;
        }

        public String getFriendId() {
            return friendId;
        }

        public String getRoomType() {
            return roomType;
        }

        public String getMemberCount() {
            return memberCount;
        }

        public String getDeleted() {
            return deleted;
        }

        @Override
        public String toString() {
            // Logs roomId through friendId only. roomType, memberCount and deleted are left out,
            // so they never appear in these log lines.
            return "ModelRoom{" +
                    "roomId='" + roomId + '\'' +
                    ", name='" + name + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", isGroup='" + isGroup + '\'' +
                    ", creatorId='" + creatorId + '\'' +
                    ", isSupport='" + isSupport + '\'' +
                    ", isPage='" + isPage + '\'' +
                    ", onNotify='" + onNotify + '\'' +
                    ", friendId='" + friendId + '\'' +
                    '}';
        }
    }
}
