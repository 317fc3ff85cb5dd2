package standin.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.LoginRequest;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Plain stand-in of the SmartFox chat server (zone "ServerMobo" and its chat extension), in this process:
 * not the real server. The SmartFox replacement (sfs2x.client.SmartFox) opens sessions on it at
 * {@link #HOST}:{@link #PORT}; it answers each request with the events that SmartfoxMessageHandler reads,
 * built from the request and from what it keeps in memory: users, friends, rooms and their members, messages,
 * and the notices of the system rooms. Each session gets its events in order on its own delivery thread.
 *
 * Keys: a login's key is the one the client derives from its token and user id (MD5 of Base64(token + id),
 * first 10 characters, as ChatApi.cacheSessionKey does); "sfskey" carries it RC4-encrypted under itself.
 * Chat content is RC4 under the sender's key when it comes in and under each receiver's key when it goes out.
 *
 * The public statics below the request handling are the server side's own actions (friend requests, admin and
 * system messages, deletions, dropping a user), for the chat API's HTTP stand-in and for tests, and read-only
 * views of what it keeps.
 */
public final class ChatServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 9933;
	public static final String ZONE = "ServerMobo";
	/** System rooms: friend requests and system messages. */
	public static final String FRIEND_ROOM = "1";
	public static final String SYSTEM_ROOM = "2";

	private static final Object LOCK = new Object();
	private static final Map<String, User> USERS = new LinkedHashMap<String, User>();
	private static final Map<String, Room> ROOMS = new LinkedHashMap<String, Room>();
	private static final Map<String, Notice> INVITES = new HashMap<String, Notice>();
	private static final List<Session> SESSIONS = new ArrayList<Session>();
	private static final AtomicInteger PENDING = new AtomicInteger();
	private static long nextRoomId = 100001;
	private static long nextNoticeId = 1;

	private ChatServer() {
	}

	/** One client's connection: what the SmartFox replacement holds. */
	public static final class Session {
		private final Consumer<BaseEvent> sink;
		private final ThreadPoolExecutor delivery = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), runnable -> {
					Thread thread = new Thread(runnable, "chat-standin-delivery");
					thread.setDaemon(true);
					return thread;
				});
		private boolean open;
		private volatile boolean discarded;
		private User user;
		private String key;

		private Session(Consumer<BaseEvent> sink) {
			this.sink = sink;
		}

		public boolean isOpen() {
			synchronized (LOCK) {
				return open;
			}
		}

		public void send(IRequest request) {
			receive(this, request);
		}

		/** The client's own disconnect: events not yet delivered are dropped, none follows. */
		public void close() {
			discarded = true;
			synchronized (LOCK) {
				end(this);
			}
		}

		private void deliver(String type, Object... arguments) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < arguments.length; i += 2) {
				map.put((String) arguments[i], arguments[i + 1]);
			}
			final BaseEvent event = new SFSEvent(type, map);
			PENDING.incrementAndGet();
			delivery.execute(() -> {
				try {
					if (!discarded) {
						sink.accept(event);
					}
				} finally {
					PENDING.decrementAndGet();
				}
			});
		}

		private void reply(String cmd, SFSObject params) {
			deliver(SFSEvent.EXTENSION_RESPONSE, "cmd", cmd, "params", params);
		}
	}

	public static final class User {
		public final String id;
		private String name;
		private String avatar;
		private final Set<String> friends = new LinkedHashSet<String>();
		private final List<Session> sessions = new ArrayList<Session>();
		private final List<Notice> notices = new ArrayList<Notice>();

		private User(String id, String name, String avatar) {
			this.id = id;
			this.name = name;
			this.avatar = avatar;
		}

		public String name() {
			synchronized (LOCK) {
				return name;
			}
		}

		public String avatar() {
			synchronized (LOCK) {
				return avatar;
			}
		}

		public boolean online() {
			synchronized (LOCK) {
				return !sessions.isEmpty();
			}
		}

		public List<String> friends() {
			synchronized (LOCK) {
				return new ArrayList<String>(friends);
			}
		}

		/** Notices of the system rooms ("1", "2") and admin rooms, oldest first. */
		public List<Notice> notices() {
			synchronized (LOCK) {
				return new ArrayList<Notice>(notices);
			}
		}
	}

	public static final class Room {
		public final String id;
		/** false: a 1-1 room, whose id is "smallerId_largerId". */
		public final boolean group;
		private String name;
		private final Set<String> members = new LinkedHashSet<String>();
		private final List<Message> messages = new ArrayList<Message>();

		private Room(String id, boolean group, String name) {
			this.id = id;
			this.group = group;
			this.name = name;
		}

		/** A group's name; a 1-1 room has none (each side sees the other's name). */
		public String name() {
			synchronized (LOCK) {
				return name;
			}
		}

		public List<String> members() {
			synchronized (LOCK) {
				return new ArrayList<String>(members);
			}
		}

		public List<Message> messages() {
			synchronized (LOCK) {
				return new ArrayList<Message>(messages);
			}
		}
	}

	/** A chat message as received: content is its JSON ({R, T, M, CID}) in plain text. */
	public static final class Message {
		public final String cid;
		public final String from;
		public final String roomId;
		public final long time;
		public final String content;

		private Message(String cid, String from, String roomId, long time, String content) {
			this.cid = cid;
			this.from = from;
			this.roomId = roomId;
			this.time = time;
			this.content = content;
		}
	}

	/** A message of a system or admin room; type is the payload's "A" (friend room: 1 request, 2 accepted). */
	public static final class Notice {
		public final String cid;
		public final String roomId;
		public final String fromId;
		public final String fromName;
		public final String fromAvatar;
		public final String text;
		public final String type;
		public final long time;
		private final String toId;

		private Notice(String cid, String roomId, User from, String text, String type, long time, String toId) {
			this.cid = cid;
			this.roomId = roomId;
			this.fromId = from.id;
			this.fromName = from.name;
			this.fromAvatar = from.avatar;
			this.text = text;
			this.type = type;
			this.time = time;
			this.toId = toId;
		}

		/** The payload JSON the client parses (ChatPayload keys), the text URL-encoded. */
		public String content() {
			JsonObject json = new JsonObject();
			json.addProperty("R", roomId);
			json.addProperty("T", time);
			json.addProperty("M", urlEncode(text));
			json.addProperty("CID", cid);
			json.addProperty("A", type);
			json.addProperty("ID", fromId);
			json.addProperty("N", fromName);
			json.addProperty("AV", fromAvatar);
			return json.toString();
		}
	}

	// ---- the connection, as the SmartFox replacement uses it

	/**
	 * Opens a session when host and port are this server's; either way a "connection" event with "success"
	 * follows.
	 */
	public static Session connect(String host, int port, Consumer<BaseEvent> sink) {
		Session session = new Session(sink);
		boolean here = port == PORT && (HOST.equals(host) || "localhost".equals(host));
		synchronized (LOCK) {
			if (here) {
				session.open = true;
				SESSIONS.add(session);
			}
		}
		session.deliver(SFSEvent.CONNECTION, "success", here);
		return session;
	}

	private static void receive(Session session, IRequest request) {
		synchronized (LOCK) {
			if (!session.open) {
				return;
			}
			if (request instanceof LoginRequest) {
				login(session, (LoginRequest) request);
			} else if (request instanceof ExtensionRequest && session.user != null) {
				ExtensionRequest extension = (ExtensionRequest) request;
				SFSObject params = extension.getParams() != null ? extension.getParams() : new SFSObject();
				switch (extension.getExtCmd()) {
					case "ping":
						session.reply("pingOK", new SFSObject());
						break;
					case "chat":
						chat(session, params);
						break;
					case "createGroup":
						createGroup(session, params);
						break;
					case "addUserToGroup":
						addUserToGroup(session, params);
						break;
					case "leaveGroup":
						leaveGroup(session, params);
						break;
					case "changeGroupInfo":
						changeGroupInfo(session, params);
						break;
					default:
						break;
				}
			}
		}
	}

	private static void end(Session session) {
		if (!session.open) {
			return;
		}
		session.open = false;
		SESSIONS.remove(session);
		User user = session.user;
		if (user != null) {
			user.sessions.remove(session);
			if (user.sessions.isEmpty()) {
				tellFriends(user, "OffFriend");
			}
		}
	}

	// ---- requests

	private static void login(Session session, LoginRequest request) {
		String userId = request.getUserName();
		String token = request.getParams() != null ? request.getParams().getUtfString("token") : null;
		if (session.user != null) {
			session.deliver(SFSEvent.LOGIN_ERROR, "errorMessage", "Already logged in");
		} else if (!ZONE.equals(request.getZoneName())) {
			session.deliver(SFSEvent.LOGIN_ERROR, "errorMessage", "Zone does not exist: " + request.getZoneName());
		} else if (isEmpty(userId) || isEmpty(token)) {
			session.deliver(SFSEvent.LOGIN_ERROR, "errorMessage", "User name and token are required");
		} else {
			User user = USERS.get(userId);
			if (user == null) {
				user = new User(userId, userId, "");
				USERS.put(userId, user);
			}
			boolean wasOnline = !user.sessions.isEmpty();
			session.user = user;
			session.key = keyOf(token, userId);
			user.sessions.add(session);
			session.deliver(SFSEvent.LOGIN, "data", params("sfskey", SecurityUtils.encryptRC4(session.key, session.key)));
			if (!wasOnline) {
				tellFriends(user, "OnlFriend");
			}
		}
	}

	private static void chat(Session session, SFSObject params) {
		String plain;
		JsonObject json;
		try {
			plain = SecurityUtils.decryptRC4(session.key, params.getUtfString("content"));
			json = JsonParser.parseString(plain).getAsJsonObject();
		} catch (Exception e) {
			return;
		}
		String cid = text(json, "CID");
		Room room = ROOMS.get(text(json, "R"));
		if (room == null || !room.members.contains(session.user.id)) {
			session.reply("deliver", params("code", -1, "issend", 0, "cid", cid));
			return;
		}
		room.messages.add(new Message(cid, session.user.id, room.id, System.currentTimeMillis(), plain));
		int reached = 0;
		for (String memberId : room.members) {
			for (Session target : USERS.get(memberId).sessions) {
				if (target == session) {
					continue;
				}
				String content = SecurityUtils.encryptRC4(target.key, plain);
				if (target.user == session.user) {
					target.reply("synchat", params("content", content));
				} else {
					target.reply("chat", params("content", content, "from", session.user.id));
					reached++;
				}
			}
		}
		session.reply("deliver", params("code", 1, "issend", reached > 0 ? 1 : 0, "cid", cid));
	}

	/**
	 * One other user: their 1-1 room, made if new. More: a new group. Results: 1 done, -1 no ids, -2 an
	 * unknown user, -3 only oneself.
	 */
	private static void createGroup(Session session, SFSObject params) {
		User me = session.user;
		List<String> ids = ids(params.getUtfString("userIds"));
		Set<String> others = new LinkedHashSet<String>(ids);
		others.remove(me.id);
		if (ids.isEmpty()) {
			session.reply("createGroup", params("result", -1));
		} else if (others.isEmpty()) {
			session.reply("createGroup", params("result", -3));
		} else if (!USERS.keySet().containsAll(others)) {
			session.reply("createGroup", params("result", -2));
		} else if (others.size() == 1) {
			User other = USERS.get(others.iterator().next());
			String roomId = pairId(me.id, other.id);
			Room room = ROOMS.get(roomId);
			if (room == null) {
				room = new Room(roomId, false, "");
				ROOMS.put(roomId, room);
			}
			boolean newForOther = room.members.add(other.id);
			room.members.add(me.id);
			session.reply("createGroup", params("result", 1, "groupId", roomId, "name", other.name,
					"avatar", other.avatar, "is_group", 0));
			if (newForOther) {
				for (Session target : other.sessions) {
					target.reply("groupAdded", params("groupId", roomId, "name", me.name, "avatar", me.avatar,
							"is_group", 0, "inviter", me.id, "isGroupPage", 0));
				}
			}
		} else {
			String name = params.getUtfString("name");
			List<String> members = new ArrayList<String>();
			members.add(me.id);
			members.addAll(others);
			if (isEmpty(name)) {
				List<String> names = new ArrayList<String>();
				for (String id : members) {
					names.add(USERS.get(id).name);
				}
				name = String.join(", ", names);
			}
			Room room = new Room(String.valueOf(nextRoomId++), true, name);
			room.members.addAll(members);
			ROOMS.put(room.id, room);
			session.reply("createGroup", params("result", 1, "groupId", room.id, "name", room.name, "avatar", "",
					"is_group", 1));
			for (String id : others) {
				for (Session target : USERS.get(id).sessions) {
					target.reply("groupAdded", params("groupId", room.id, "name", room.name, "avatar", "",
							"is_group", 1, "inviter", me.id, "isGroupPage", 0));
				}
			}
		}
	}

	/**
	 * Results: 1 all added, 2 some were members already (userIds: those not added), -1 no ids, -2 an unknown
	 * user, -3 no such group, -4 the sender is not a member.
	 */
	private static void addUserToGroup(Session session, SFSObject params) {
		String groupId = params.getUtfString("groupId");
		List<String> ids = ids(params.getUtfString("userIds"));
		Room room = ROOMS.get(groupId);
		int result;
		List<String> added = new ArrayList<String>();
		List<String> notAdded = new ArrayList<String>();
		if (ids.isEmpty()) {
			result = -1;
		} else if (!USERS.keySet().containsAll(ids)) {
			result = -2;
		} else if (room == null || !room.group) {
			result = -3;
		} else if (!room.members.contains(session.user.id)) {
			result = -4;
		} else {
			for (String id : ids) {
				if (room.members.contains(id) || added.contains(id)) {
					notAdded.add(id);
				} else {
					added.add(id);
				}
			}
			result = notAdded.isEmpty() ? 1 : 2;
		}
		session.reply("addUserToGroup", params("result", result, "groupId", groupId, "userIds",
				String.join(";", notAdded)));
		if (added.isEmpty()) {
			return;
		}
		JsonArray joined = new JsonArray();
		for (String id : added) {
			User user = USERS.get(id);
			JsonObject item = new JsonObject();
			item.addProperty("id", user.id);
			item.addProperty("name", user.name);
			item.addProperty("full_name", user.name);
			item.addProperty("avatar", user.avatar);
			joined.add(item);
		}
		for (String memberId : room.members) {
			for (Session target : USERS.get(memberId).sessions) {
				if (target != session) {
					target.reply("userJoinGroup", params("groupId", groupId, "members", joined.toString()));
				}
			}
		}
		room.members.addAll(added);
		for (String id : added) {
			for (Session target : USERS.get(id).sessions) {
				target.reply("groupAdded", params("groupId", groupId, "name", room.name, "avatar", "", "is_group", 1,
						"inviter", session.user.id, "isGroupPage", 0));
			}
		}
	}

	/** Results: 1 left, 2 left and the room, now empty, is gone, 0 not a member. */
	private static void leaveGroup(Session session, SFSObject params) {
		String groupId = params.getUtfString("groupId");
		Room room = ROOMS.get(groupId);
		if (room == null || !room.members.remove(session.user.id)) {
			session.reply("leaveGroup", params("result", 0, "groupId", groupId));
			return;
		}
		if (room.members.isEmpty()) {
			ROOMS.remove(groupId);
		}
		session.reply("leaveGroup", params("result", room.members.isEmpty() ? 2 : 1, "groupId", groupId));
		for (String memberId : room.members) {
			for (Session target : USERS.get(memberId).sessions) {
				target.reply("userLeaveGroup", params("groupId", groupId, "userId", session.user.id));
			}
		}
	}

	/** Results: 1 done, 0 not a member of that group. Every member, the sender too, hears groupInfoChanged. */
	private static void changeGroupInfo(Session session, SFSObject params) {
		String groupId = params.getUtfString("groupId");
		String name = params.getUtfString("name");
		Room room = ROOMS.get(groupId);
		if (room == null || !room.group || !room.members.contains(session.user.id)) {
			session.reply("changeGroupInfo", params("result", 0, "groupId", groupId));
			return;
		}
		if (isEmpty(name)) {
			session.reply("changeGroupInfo", params("result", 1, "groupId", groupId));
			return;
		}
		room.name = name;
		session.reply("changeGroupInfo", params("result", 1, "groupId", groupId, "name", name));
		for (String memberId : room.members) {
			for (Session target : USERS.get(memberId).sessions) {
				target.reply("groupInfoChanged", params("groupId", groupId, "name", name, "userId", session.user.id));
			}
		}
	}

	// ---- the server side's own actions

	/** Adds a user, or sets the name and avatar of a known one. */
	public static User addUser(String id, String name, String avatar) {
		synchronized (LOCK) {
			User user = USERS.get(id);
			if (user == null) {
				user = new User(id, name, avatar);
				USERS.put(id, user);
			} else {
				user.name = name;
				user.avatar = avatar;
			}
			return user;
		}
	}

	/** A friend request: a notice in the receiver's room "1" and InviteFriend. Returns its cid. */
	public static String inviteFriend(String fromId, String toId) {
		synchronized (LOCK) {
			User from = USERS.get(fromId);
			User to = USERS.get(toId);
			if (from == null || to == null || fromId.equals(toId)) {
				return null;
			}
			Notice invite = new Notice(String.valueOf(nextNoticeId++), FRIEND_ROOM, from,
					from.name + " wants to be your friend", "1", System.currentTimeMillis(), toId);
			to.notices.add(invite);
			INVITES.put(invite.cid, invite);
			push(to, "InviteFriend", friendParams(invite, from));
			return invite.cid;
		}
	}

	/**
	 * Accepts the request of that cid: the two become friends, the request's notice turns into an accepted one
	 * (same cid) for both, and both hear AcceptFriend. False when there is no such request.
	 */
	public static boolean acceptFriend(String cid) {
		synchronized (LOCK) {
			Notice invite = INVITES.remove(cid);
			if (invite == null) {
				return false;
			}
			User from = USERS.get(invite.fromId);
			User to = USERS.get(invite.toId);
			from.friends.add(to.id);
			to.friends.add(from.id);
			to.notices.remove(invite);
			long now = System.currentTimeMillis();
			Notice toInviter = new Notice(cid, FRIEND_ROOM, to, to.name + " accepted your friend request", "2", now,
					from.id);
			Notice toAccepter = new Notice(cid, FRIEND_ROOM, from, "You and " + from.name + " are now friends", "2",
					now, to.id);
			from.notices.add(toInviter);
			to.notices.add(toAccepter);
			push(from, "AcceptFriend", friendParams(toInviter, to));
			push(to, "AcceptFriend", friendParams(toAccepter, from));
			return true;
		}
	}

	/** Turns down the request of that cid: its notice goes, with no event. */
	public static boolean denyFriend(String cid) {
		synchronized (LOCK) {
			Notice invite = INVITES.remove(cid);
			if (invite == null) {
				return false;
			}
			USERS.get(invite.toId).notices.remove(invite);
			return true;
		}
	}

	/** Ends a friendship; each side hears RemoveFriend naming the other. */
	public static void removeFriend(String userId, String friendId) {
		synchronized (LOCK) {
			User user = USERS.get(userId);
			User friend = USERS.get(friendId);
			if (user != null && friend != null && user.friends.remove(friendId)) {
				friend.friends.remove(userId);
				push(user, "RemoveFriend", params("AUserId", friendId));
				push(friend, "RemoveFriend", params("AUserId", userId));
			}
		}
	}

	/** A message from an admin to the user's system room "2" (SystemMessage). Returns its cid. */
	public static String systemMessage(String toId, String adminId, String adminName, String adminAvatar,
			String text) {
		synchronized (LOCK) {
			User to = USERS.get(toId);
			if (to == null) {
				return null;
			}
			Notice notice = new Notice(String.valueOf(nextNoticeId++), SYSTEM_ROOM,
					new User(adminId, adminName, adminAvatar), text, "1", System.currentTimeMillis(), toId);
			to.notices.add(notice);
			push(to, "SystemMessage", params("time", notice.time, "content", notice.content()));
			return notice.cid;
		}
	}

	/** A message from an admin in the admin's room with the user, "adminId_userId" (AdminMessage). */
	public static String adminMessage(String toId, String adminId, String adminName, String adminAvatar,
			String text) {
		synchronized (LOCK) {
			User to = USERS.get(toId);
			if (to == null) {
				return null;
			}
			Notice notice = new Notice(String.valueOf(nextNoticeId++), adminId + "_" + toId,
					new User(adminId, adminName, adminAvatar), text, "1", System.currentTimeMillis(), toId);
			to.notices.add(notice);
			push(to, "AdminMessage", params("content", notice.content()));
			return notice.cid;
		}
	}

	/**
	 * Deletes notices of one of the user's system or admin rooms, those cids or, when cids is null, all; the
	 * user's sessions hear deletemessage (type 1: all, 0: the cids).
	 */
	public static void deleteNotices(String userId, String roomId, List<String> cids) {
		synchronized (LOCK) {
			User user = USERS.get(userId);
			if (user == null) {
				return;
			}
			for (Iterator<Notice> it = user.notices.iterator(); it.hasNext();) {
				Notice notice = it.next();
				if (notice.roomId.equals(roomId) && (cids == null || cids.contains(notice.cid))) {
					it.remove();
					INVITES.remove(notice.cid);
				}
			}
			push(user, "deletemessage", params("groupId", roomId, "type", cids == null ? 1 : 0, "cid",
					cids == null ? "" : String.join(",", cids)));
		}
	}

	/** The server drops the user's sessions: each hears connectionLost, friends hear OffFriend. */
	public static void drop(String userId) {
		synchronized (LOCK) {
			User user = USERS.get(userId);
			if (user == null) {
				return;
			}
			for (Session session : new ArrayList<Session>(user.sessions)) {
				end(session);
				session.deliver(SFSEvent.CONNECTION_LOST, "reason", "kick");
			}
		}
	}

	// ---- views

	public static User user(String id) {
		synchronized (LOCK) {
			return USERS.get(id);
		}
	}

	public static Room room(String id) {
		synchronized (LOCK) {
			return ROOMS.get(id);
		}
	}

	/** The rooms the user is a member of. */
	public static List<Room> roomsOf(String userId) {
		synchronized (LOCK) {
			List<Room> rooms = new ArrayList<Room>();
			for (Room room : ROOMS.values()) {
				if (room.members.contains(userId)) {
					rooms.add(room);
				}
			}
			return rooms;
		}
	}

	/** Waits until every event sent so far has been delivered; false on timeout. */
	public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (PENDING.get() > 0) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** Forgets everything and closes every session without an event (for a test's clean start). */
	public static void reset() {
		synchronized (LOCK) {
			for (Session session : new ArrayList<Session>(SESSIONS)) {
				session.discarded = true;
				session.open = false;
			}
			SESSIONS.clear();
			USERS.clear();
			ROOMS.clear();
			INVITES.clear();
			nextRoomId = 100001;
			nextNoticeId = 1;
		}
	}

	// ---- helpers

	/** The key ChatApi.cacheSessionKey derives on the client: MD5 of Base64(token + id), first 10 chars. */
	private static String keyOf(String token, String userId) {
		return SecurityUtils.getMD5(Base64.getEncoder().encodeToString((token + userId).getBytes())).substring(0, 10);
	}

	private static void tellFriends(User user, String cmd) {
		for (String friendId : user.friends) {
			push(USERS.get(friendId), cmd, params("AUserId", user.id));
		}
	}

	private static void push(User user, String cmd, SFSObject params) {
		for (Session session : user.sessions) {
			session.reply(cmd, params);
		}
	}

	private static SFSObject friendParams(Notice notice, User other) {
		return params("content", notice.content(), "user_id", other.id, "full_name", other.name, "avatar",
				other.avatar, "time", notice.time);
	}

	private static SFSObject params(Object... keysAndValues) {
		SFSObject params = new SFSObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			SFSDataType type = value instanceof Integer ? SFSDataType.INT
					: value instanceof Long ? SFSDataType.LONG
					: value == null ? SFSDataType.NULL : SFSDataType.UTF_STRING;
			params.put((String) keysAndValues[i], new SFSDataWrapper(type, value));
		}
		return params;
	}

	private static List<String> ids(String joined) {
		List<String> ids = new ArrayList<String>();
		if (joined != null) {
			for (String id : joined.split(";")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/** As ChatUtils.generateGroupId: the smaller id first. */
	private static String pairId(String a, String b) {
		try {
			return Long.parseLong(a) < Long.parseLong(b) ? a + "_" + b : b + "_" + a;
		} catch (NumberFormatException e) {
			return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
		}
	}

	private static String text(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
