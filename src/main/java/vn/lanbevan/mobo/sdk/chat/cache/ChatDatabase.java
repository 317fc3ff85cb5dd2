/*
 * Keeps chat data in memory as one process-wide instance holding six HashMaps: messages and
 * members keyed by cid, conversations and rooms by group id, friends by user id and admins by
 * admin id. A put replaces any entry with the same key, and every list getter returns a new
 * ArrayList copy, so callers may remove from the maps while looping over that copy. The persist
 * methods write the maps through ChatDbHelper; persistAll also trims messages to the group that
 * ChatSessionManager reports as current. refresh empties every map without touching stored data.
 */
package vn.lanbevan.mobo.sdk.chat.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;

/**
 * In-memory cache of chat messages, conversations, friends, rooms, admins and members.
 */
public class ChatDatabase {

	private static ChatDatabase instance = null;
	private HashMap<String, ChatMessage> chatMessages = new HashMap<String, ChatMessage>();  // cache table for messages
	private HashMap<String, ChatConversation> groups = new HashMap<String, ChatConversation>(); // cache object for conversations
	private HashMap<Long, CachedFriend> users = new HashMap<Long, CachedFriend>();
	
	private HashMap<String, GroupInfo> rooms = new HashMap<String, GroupInfo>();
	private HashMap<String, MoboAdmin> admins = new HashMap<String, MoboAdmin>();
	private HashMap<String, MoboMessage> members = new HashMap<String, MoboMessage>();

	private ChatDatabase() {
	}

	/**
	 * Created on the first call and kept for the life of the process.
	 */
	public static ChatDatabase getInstance() {
		if (instance == null)
			instance = new ChatDatabase();

		return instance;
	}

	public CachedFriend getUser(long userId) {
		return users.get(userId);
	}

	public void putGroup(ChatConversation conversation) {
		groups.put(conversation.getGroupId(), conversation);
	}

	public void putRoom(GroupInfo room) {
		rooms.put(room.getGroupId(), room);
	}
	
	public void putAdmin(MoboAdmin admin) {
		// ids with a "_" suffix take the part before it as the user id
		if (!admin.getAdminId().contains("_")) {
			admins.put(admin.getAdminId(), admin);
		} else {
			try {
				// An id such as "123_4" sets the user id to "123" while the map key stays "123_4";
				// an id of just "_" splits to an empty array, so indexing throws, the error is
				// logged and the admin is not cached.
				admin.setUserId(admin.getAdminId().split("_")[0]);
				admins.put(admin.getAdminId(), admin);
			} catch (Exception e) {
				SdkLogger.getInstance().error("SDK", "Mobo admin id split error!");
			}
		}
	}
	
	public void putMember(MoboMessage member) {
		members.put(member.getCid(), member);
	}

	public void addUser(CachedFriend u) {
		users.put(u.getId(), u);
	}

	public void addChatMessage(ChatMessage message) {
		chatMessages.put(message.getCid(), message);
	}

	public boolean removeGroup(String groupId) {
		return groups.remove(groupId) != null;
	}

	public ChatConversation getGroup(String groupId) {
		return groups.get(groupId);
	}

	public boolean removeChatMessage(String cid) {
		return chatMessages.remove(cid) != null;
	}
	
	public boolean removeChatMessagesByGroupId(String groupId) {
		try {
			// Looping over a copy lets removeChatMessage change the map without breaking the loop;
			// a message with a null group id throws, which is logged and ends the loop. The method
			// returns false on every path.
			List<ChatMessage> messages = this.getChatMessages();
			for (ChatMessage message : messages) {
				if (message.getGroupId().equals(groupId)) {
					this.removeChatMessage(message.getCid());
				}
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error("ModelManagement", "removeChatMessageByGroupId Error: " + e.getMessage());
		}
		
		return false;
	}

	public ChatMessage getChatMessage(String cid) {
		return chatMessages.get(cid);
	}

	public GroupInfo getRoom(String roomId) {
		return rooms.get(roomId);
	}
	
	public void removeRoom(String roomId) {
		rooms.remove(roomId);
	}
	
	public MoboAdmin getAdmin(String adminId) {
		return admins.get(adminId);
	}
	
	public boolean removeMember(String cid) {
		return members.remove(cid) != null;
	}
	
	public void removeMembersByGroupId(String groupId) {
		// Unlike removeChatMessagesByGroupId there is no catch, so a member with a null group id
		// throws out of this method.
		List<MoboMessage> messages = this.getMembers();
		for (MoboMessage message : messages) {
			if (message.getGroupId().equals(groupId)) {
				this.removeMember(message.getCid());
			}
		}
	}
	
	public MoboMessage getMember(String memberId) {
		return members.get(memberId);
	}
	
	/**
	 * The member of the group with the highest id, or null when the group has none.
	 */
	public MoboMessage getMessageByGroup(String groupId) {
		MoboMessage latest = null;
		for (MoboMessage message : this.getMembers()) {
			// Calling equals on groupId tolerates members with a null group id, but groupId itself
			// must not be null; for ids 5, 9 and 7 in the group, the member with 9 is returned.
			if (groupId.equals(message.getGroupId()) && (latest == null || message.getId() > latest.getId())) {
				latest = message;
			}
		}
		
		return latest;
	}
	
	/**
	 * After messages of an admin room are removed: its newest remaining message becomes the last
	 * one, or the admin is hidden when none is left.
	 */
	public void refreshAdmin(String adminId) {
		// The admin id doubles as the group id of the admin's messages; putAdmin re-applies the
		// split of ids containing "_".
		MoboMessage message = this.getMessageByGroup(adminId);
		if (message == null) {
			MoboAdmin admin = this.getAdmin(adminId);
			if (admin != null) {
				admin.setIsShown(0);
				this.putAdmin(admin);
			}
		} else {
			message.setIsLast(1);
			this.putMember(message);
		}
	}
	
	public MoboMessage findLastMemberByUserId(String userId) {
		// Walks the copy from its end, but the copy's order is the HashMap's iteration order, so
		// "last" is not by id or time.
		ListIterator<MoboMessage> li = this.getMembers().listIterator(this.getMembers().size());
		while(li.hasPrevious()) {
			MoboMessage message = li.previous();
			if (message.getUserId().equals(userId)) {
				return message;
			}
		}
		
		return null;
	}
	
	public MoboMessage findSecondLastMemberByUserId(String userId) {
		boolean found = false;
		// Skips the first match found from the end and returns the second; null when the user has
		// fewer than two members.
		ListIterator<MoboMessage> li = this.getMembers().listIterator(this.getMembers().size());
		while(li.hasPrevious()) {
			MoboMessage message = li.previous();
			if (message.getUserId().equals(userId)) {
				if (!found) {
					found = true;
					continue;
				} else {
					return message;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the contents of the given list with the cached conversations.
	 */
	public void copyGroupsTo(List<ChatConversation> list) {
		list.clear();
		list.addAll(groups.values());
	}
	
	public void addGroups(List<ChatConversation> conversations) {
		for (ChatConversation c : conversations) {
			this.putGroup(c);
		}
	}
	
	public List<ChatMessage> getChatMessages() {
		return new ArrayList<ChatMessage>(chatMessages.values());
	}
	
	/**
	 * Saves the cached messages, then drops those outside the current group.
	 */
	public void purgeChatMessagesExceptCurrentGroup() {
		if (!chatMessages.isEmpty()) {
			// Every cached message is saved, the current group's included, before the others are
			// removed; with the default empty group id, every message whose group id is not "" is
			// dropped.
			ChatDbHelper.saveMessages(getChatMessages());
			try {
				String groupId = ChatSessionManager.getInstance().getGroupId();
				List<ChatMessage> messages = this.getChatMessages();
				for (ChatMessage message : messages) {
					if (!message.getGroupId().equals(groupId)) {
						this.removeChatMessage(message.getCid());
					}
				}
			} catch (Exception e) {
				SdkLogger.getInstance().error("ModelManagement", "removeChatMessageByGroupId Error: " + e.getMessage());
			}
		}
	}
	
	public List<CachedFriend> getUsers() {
		return new ArrayList<CachedFriend>(users.values());
	}

	public void clearUsers() {
		users.clear();
	}

	public List<GroupInfo> getRooms() {
		return new ArrayList<GroupInfo>(rooms.values());
	}
	
	public void persistRooms() {
		if (!rooms.isEmpty()) {
			// Stored recent chats are deleted and rewritten from the cache; an empty cache skips
			// both steps, so stored rows are not wiped.
			ChatDbHelper.deleteRecentChats();
			ChatDbHelper.saveRecentChats(getRooms());
		}
	}
	
	public List<MoboAdmin> getAdmins() {
		return new ArrayList<MoboAdmin>(admins.values());
	}
	
	public void persistAdmins() {
		if (!admins.isEmpty()) {
			// Admins are saved without deleting stored ones first, unlike rooms and members.
			ChatDbHelper.saveChatEntities(getAdmins());
		}
	}
	
	public List<MoboMessage> getMembers() {
		return new ArrayList<MoboMessage>(members.values());
	}
	
	public void persistMembers() {
		if (!members.isEmpty()) {
			ChatDbHelper.deleteAllChatRecords();
			ChatDbHelper.saveChatRecords(getMembers());
		}
	}
	
	public void persistAll() {
		// Messages are saved and trimmed in the second step, so after persistAll only the current
		// group's messages stay cached.
		persistRooms();
		purgeChatMessagesExceptCurrentGroup();
		persistAdmins();
		persistMembers();
	}

	public void refresh() {
		chatMessages.clear();
		groups.clear();
		users.clear();
		
		rooms.clear();
		admins.clear();
		members.clear();
	}

	public void addUsers(List<CachedFriend> users) {
		for (CachedFriend user : users) {
			this.addUser(user);
		}
	}
	
	public void addRooms(List<GroupInfo> rooms) {
		for (GroupInfo room : rooms) {
			this.putRoom(room);
		}
	}
	
	public void addAdmins(List<MoboAdmin> admins) {
		for (MoboAdmin admin : admins) {
			this.putAdmin(admin);
		}
	}
	
	public void addMembers(List<MoboMessage> members) {
		for (MoboMessage member : members) {
			this.putMember(member);
		}
	}

	public void removeMembers(List<String> messages) {
		for (String m : messages) {
			// Entries are removed by cid; ids that are not cached are ignored.
			members.remove(m);
		}
	}
}
