package vn.lanbevan.mobo.sdk.chat.cache;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.util.PreferenceStore;

/**
 * Process-wide session state held in memory. Only the session id is written to PreferenceStore;
 * every other field is lost when the process ends.
 */
public class ChatSessionManager {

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
	private int messageListWidth;
	
	private String adminId;
	private String adminUrl;
	private String adminTitle;
	private int noticeListWidth;
	
	private boolean loggedIn = false;
	private boolean connected = false;
	private boolean chatEnabled = false;
	private boolean muted = false;
	private boolean notificationsEnabled = false;
	private boolean typing = false;
	private boolean hidden = false;
	private boolean locked = false;
	private boolean online = false;
	
	private boolean loaded = false;
	private boolean refreshing = false;
	private boolean sending = false;

	private boolean registered = false;
	/**
	 * Unset, so false until setSessionActive is called. The same holds for pendingLogout.
	 */
	private boolean sessionActive;
	private boolean pendingLogout;

	/**
	 * Created on first use and shared by all callers.
	 */
	public static ChatSessionManager getInstance() {
		if (instance == null) {
			instance = new ChatSessionManager();
		}

		return instance;
	}

	private ChatSessionManager() {
	}

	// ------ SETTERS ------
	
	public void setSessionActive(boolean isActive) {
		this.sessionActive = isActive;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setChatEnabled(boolean chatEnabled) {
		this.chatEnabled = chatEnabled;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}

	public void setTyping(boolean isTyping) {
		this.typing = isTyping;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public void setSending(boolean sending) {
		this.sending = sending;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public void setPendingLogout(boolean pendingLogout) {
		this.pendingLogout = pendingLogout;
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
	
	/**
	 * Stored under "session_id", the same key getSessionId reads, so it outlives this object.
	 */
	public void saveSessionId(String sessionId) {
		PreferenceStore.writeString("session_id", sessionId);
	}
	
	public void setGroupId(String groupId) {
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
		// Stays "" only when the read throws ClassCastException. Otherwise this is whatever
		// PreferenceStore returns for the key.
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
	
	public boolean isSessionActive() {
		return this.sessionActive;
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

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isChatEnabled() {
		return chatEnabled;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public boolean isTyping() {
		return typing;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isSending() {
		return sending;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isPendingLogout() {
		return pendingLogout;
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
