/*
 * Holds the state of the running chat UI in one process-wide instance: the current group and user,
 * the user picked for a new chat, the last message, admin page details, list widths, and a flag
 * for each screen saying whether it is shown. Every value is set and read as given, without
 * checks. The session id alone is not a field: it is written to and read from PreferenceStore
 * under "session_id". ChatDatabase reads getGroupId when deciding which cached messages to keep.
 */
package vn.lanbevan.mobo.sdk.chat.cache;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.util.PreferenceStore;

public class ChatSessionManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static ChatSessionManager instance = null;

	/**
	 * groupId and userId start as empty strings. avatar, selectedUserId, the admin fields and lastMessage
	 * start null until set.
	 */
	private String groupId = "";
	private String userId = "";
	private String avatar;
	private String selectedUserId;

	private ChatMessage lastMessage;
	private String lastMessageId;
	/**
	 * Stays 0 until setMessageListWidth is called; noticeListWidth behaves the same way.
	 */
	private int messageListWidth;
	
	private String adminId;
	private String adminUrl;
	private String adminTitle;
	private int noticeListWidth;
	
	/**
	 * Each screen flag starts false and changes only through its own setter.
	 */
	private boolean noticeViewShown = false;
	private boolean composeShown = false;
	private boolean chatRoomShown = false;
	private boolean chatSettingsShown = false;
	private boolean groupSettingsShown = false;
	private boolean addFriendShown = false;
	private boolean adminNoticesShown = false;
	private boolean friendViewShown = false;
	private boolean chatPopupShown = false;
	
	private boolean assistantShown = false;
	private boolean adminWebShown = false;
	private boolean groupPageListShown = false;

	private boolean eventViewShown = false;
	/**
	 * Unset, so false until setMoboIdSearchShown is called. The same holds for groupMembersShown.
	 */
	private boolean moboIdSearchShown;
	private boolean groupMembersShown;

	public static ChatSessionManager getInstance() {
		if (instance == null) {
			instance = new ChatSessionManager();
		}

		return instance;
	}

	private ChatSessionManager() {
	}

	// ------ SETTERS ------
	
	public void setMoboIdSearchShown(boolean shown) {
		this.moboIdSearchShown = shown;
	}

	public void setNoticeViewShown(boolean shown) {
		this.noticeViewShown = shown;
	}

	public void setComposeShown(boolean shown) {
		this.composeShown = shown;
	}

	public void setChatRoomShown(boolean shown) {
		this.chatRoomShown = shown;
	}

	public void setChatSettingsShown(boolean shown) {
		this.chatSettingsShown = shown;
	}

	public void setGroupSettingsShown(boolean shown) {
		this.groupSettingsShown = shown;
	}

	public void setAddFriendShown(boolean shown) {
		this.addFriendShown = shown;
	}

	public void setAdminNoticesShown(boolean shown) {
		this.adminNoticesShown = shown;
	}

	public void setFriendViewShown(boolean shown) {
		this.friendViewShown = shown;
	}

	public void setChatPopupShown(boolean shown) {
		this.chatPopupShown = shown;
	}

	public void setAssistantShown(boolean shown) {
		this.assistantShown = shown;
	}

	public void setAdminWebShown(boolean shown) {
		this.adminWebShown = shown;
	}

	public void setGroupPageListShown(boolean shown) {
		this.groupPageListShown = shown;
	}

	public void setEventViewShown(boolean shown) {
		this.eventViewShown = shown;
	}

	public void setGroupMembersShown(boolean shown) {
		this.groupMembersShown = shown;
	}
	
	public void setMessageListWidth(int messageListWidth) {
		this.messageListWidth = messageListWidth;
	}
	
	public void setNoticeListWidth(int noticeListWidth) {
		this.noticeListWidth = noticeListWidth;
	}
	
	public void setLastMessage(ChatMessage lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	public void setAdminId(String adminId) {
		this.adminId = adminId;
	}
	
	public void saveSessionId(String sessionId) {
		// Kept in PreferenceStore rather than in a field, so getSessionId reads it back from
		// there.
		PreferenceStore.writeString("session_id", sessionId);
	}
	
	public void setGroupId(String groupId) {
		// Changing the group id changes which messages ChatDatabase keeps when it trims its
		// message cache.
		this.groupId = groupId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setSelectedUserId(String selectedUserId) {
		this.selectedUserId = selectedUserId;
	}
	
	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}
	
	public void setAdminUrl(String adminUrl) {
		this.adminUrl = adminUrl;
	}
	
	public void setAdminTitle(String adminTitle) {
		this.adminTitle = adminTitle;
	}

	
	// ------ GETTERS ------

	public String getSessionId() {
		// If PreferenceStore.getString throws ClassCastException, the error is logged and this
		// empty string is returned; otherwise its result is returned unchanged.
		String session = "";
		try {
			session = PreferenceStore.getString("session_id");
		} catch (ClassCastException e) {
			SdkLogger.getInstance().error("SessionManagement", "getSessionId fail!");
		}
		
		return session;
	}
	
	public String getAdminId() {
		return this.adminId;
	}
	
	public boolean isMoboIdSearchShown() {
		return this.moboIdSearchShown;
	}
	
	public String getGroupId() {
		return this.groupId;
	}
	
	public String getUserId() {
		return this.userId;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public String getSelectedUserId() {
		return this.selectedUserId;
	}

	/**
	 * The user picked for a new chat (the selectedUserId field) as a one-item list; empty when none is set.
	 */
	public List<String> getSelectedUsers() {
		List<String> users = new ArrayList<String>();
		// An empty string counts as no selection: "42" gives a list holding "42", while null or ""
		// gives an empty list.
		if (this.selectedUserId != null && !this.selectedUserId.isEmpty()) {
			users.add(this.selectedUserId);
		}
		return users;
	}

	public int getMessageListWidth() {
		return this.messageListWidth;
	}

	public ChatMessage getLastMessage() {
		return this.lastMessage;
	}
	
	public String getLastMessageId() {
		return this.lastMessageId;
	}

	public boolean isNoticeViewShown() {
		return noticeViewShown;
	}

	public boolean isComposeShown() {
		return composeShown;
	}

	public boolean isChatRoomShown() {
		return chatRoomShown;
	}

	public boolean isChatSettingsShown() {
		return chatSettingsShown;
	}

	public boolean isGroupSettingsShown() {
		return groupSettingsShown;
	}

	public boolean isAddFriendShown() {
		return addFriendShown;
	}

	public boolean isAdminNoticesShown() {
		return adminNoticesShown;
	}

	public boolean isFriendViewShown() {
		return friendViewShown;
	}

	public boolean isChatPopupShown() {
		return chatPopupShown;
	}

	public boolean isAssistantShown() {
		return assistantShown;
	}

	public boolean isGroupPageListShown() {
		return groupPageListShown;
	}

	public boolean isEventViewShown() {
		return eventViewShown;
	}

	public boolean isGroupMembersShown() {
		return groupMembersShown;
	}
	
	public String getAdminUrl() {
		return this.adminUrl;
	}
	
	public String getAdminTitle() {
		return this.adminTitle;
	}

	public int getNoticeListWidth() {
		return noticeListWidth;
	}
}
