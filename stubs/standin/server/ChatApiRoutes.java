package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.chat.ChatServer;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Plain stand-in of the chat API server (part of {@link StandInServer}): the HTTP commands that ChatApi posts
 * under url_mobo_api (paths game, chat, sdk/chat, sdk/user, sdk/game, friend, event and the base). Not the real
 * service. A request is {command, data, token}; data is RC4 under the caller's key (MD5 of Base64(token + user
 * id), first 10 characters, as ChatApi.cacheSessionKey derives it), G_GAME_LIST_SDK's is Base64. The user is
 * the one whose live session the token is (AccountRoutes); a token with no live session gets -7, as after a
 * login on another device. Replies are {code, msg, data, last_page}, data RC4 under the same key (Base64 for
 * the game list); -12 answers a command that the path does not serve.
 *
 * Users, friends, rooms, messages and the notices of the system and admin rooms are the chat server stand-in's
 * ({@link ChatServer}, read through its views and changed through its server-side actions). Kept here: each
 * user's language, location and game info, when each user cleared each room's history, and the group pages and
 * games that {@link #addGroupPage} and {@link #addGame} register.
 */
public final class ChatApiRoutes {

	/** The support (GM) account that the chat offers, a chat server user of its own. */
	public static final String GM_ID = "100000000";
	public static final String GM_NAME = "GM";

	private static final Gson GSON = new Gson();
	private static final Map<String, Set<String>> COMMANDS = new LinkedHashMap<String, Set<String>>();
	private static final Map<String, String> LANGUAGES = new HashMap<String, String>();
	private static final Map<String, double[]> LOCATIONS = new LinkedHashMap<String, double[]>();
	private static final Map<String, String> GAME_INFO = new HashMap<String, String>();
	/** user id -> room id -> the time up to which that user cleared the room's history. */
	private static final Map<String, Map<String, Long>> CLEARED = new HashMap<String, Map<String, Long>>();
	private static final List<JsonObject> GROUP_PAGES = new ArrayList<JsonObject>();
	private static final List<JsonObject> GAMES = new ArrayList<JsonObject>();

	static {
		commands("/api/", "U_UPDATE_USER_INFO", "U_GET_USER_INFO", "F_GET_GENERAL_INFO", "L_LOCATION_UPDATE", "U_COUNTER",
				"F_FRIEND_ACCEPT", "F_FRIEND_DENY", "F_FRIEND_INVITE");
		commands("/api/game", "G_GAME_LIST_SDK");
		commands("/api/sdk/user", "F_FRIEND_LIST");
		commands("/api/sdk/game", "SUGGEST_FRIEND", "UPDATE_CHARACTER_INFO");
		commands("/api/chat", "C_GET_SYSTEM_MESSAGES", "C_GET_SUPPORT_MESSAGES", "C_GET_SYSTEM_CONVERSATIONS",
				"C_DELETE_MESSAGES_ALL", "C_DELETE_SYSTEM_MESSAGES");
		commands("/api/sdk/chat", "C_GET_OLD_CONVERSATION", "C_GET_GROUP_MEMBERS", "C_GET_ROOM_INFO", "C_GET_GROUP_PAGES",
				"C_GET_RECENT_CONVERSATIONS", "C_GET_INFO_LIST_USER");
		commands("/api/friend", "F_GET_FRIEND_ID_LIST");
		commands("/api/event", "E_PROCESS_MESSAGE");
	}

	private ChatApiRoutes() {
	}

	private static void commands(String path, String... names) {
		COMMANDS.put(path, new LinkedHashSet<String>(Arrays.asList(names)));
	}

	static void install() {
		for (final String path : COMMANDS.keySet()) {
			StandInServer.route(path, r -> {
				synchronized (ChatApiRoutes.class) {
					return handle(path, r);
				}
			});
		}
	}

	/** Registers a group page (C_GET_GROUP_PAGES, U_COUNTER); rate is 0 to 5. */
	public static synchronized void addGroupPage(String id, String name, String avatar, int rate, String ownerId) {
		JsonObject page = new JsonObject();
		page.addProperty("id", id);
		page.addProperty("name", name);
		page.addProperty("avatar", avatar);
		page.addProperty("rate", String.valueOf(rate));
		page.addProperty("owner_id", ownerId);
		GROUP_PAGES.add(page);
	}

	/** Where a user is, as that user's own L_LOCATION_UPDATE would set it (SUGGEST_FRIEND). */
	public static synchronized void locate(String userId, double latitude, double longitude) {
		LOCATIONS.put(userId, new double[]{latitude, longitude});
	}

	/** Registers a game of the game list (G_GAME_LIST_SDK). */
	public static synchronized void addGame(String id, String name, String packageName, String iconImage) {
		JsonObject game = new JsonObject();
		game.addProperty("id", id);
		game.addProperty("name", name);
		game.addProperty("icon_image", iconImage);
		game.addProperty("url", StandInServer.BASE + "/games/" + id);
		game.addProperty("download", "0");
		game.addProperty("rate", "5");
		game.addProperty("version", "1.0");
		game.addProperty("identifier", packageName);
		game.addProperty("url_scheme", packageName + "://");
		game.addProperty("package_name", packageName);
		game.addProperty("created_date", "");
		GAMES.add(game);
	}

	// ---- requests

	private static String handle(String path, StandInServer.Request r) {
		String command = r.param("command");
		if (command == null || !COMMANDS.get(path).contains(command)) {
			return reply("-12", "No such API: " + command, null, null, false);
		}
		String token = r.param("token");
		String me = AccountRoutes.sessionOwner(token);
		if (me == null) {
			return reply("-7", "Your account has signed in on another device.", null, null, false);
		}
		if (ChatServer.user(me) == null) {
			ChatServer.addUser(me, me, "");
		}
		String key = keyOf(token, me);
		JsonObject data;
		try {
			String raw = r.param("data") == null ? "" : r.param("data");
			String plain = "G_GAME_LIST_SDK".equals(command)
					? new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8)
					: SecurityUtils.decryptRC4(key, URLDecoder.decode(raw, "UTF-8"));
			data = JsonParser.parseString(plain).getAsJsonObject();
		} catch (RuntimeException | UnsupportedEncodingException e) {
			return reply("-1", "The data cannot be read.", null, null, false);
		}
		switch (command) {
			case "U_GET_USER_INFO":
				return userInfo(me, key);
			case "U_UPDATE_USER_INFO":
				LANGUAGES.put(me, text(data, "language"));
				return reply("1", "", null, key, false);
			case "L_LOCATION_UPDATE":
				try {
					LOCATIONS.put(me, new double[]{Double.parseDouble(text(data, "latitude")),
							Double.parseDouble(text(data, "longitude"))});
				} catch (RuntimeException e) {
					return reply("-1", "No location.", null, key, false);
				}
				return reply("1", "", null, key, false);
			case "UPDATE_CHARACTER_INFO":
				GAME_INFO.put(me, text(data, "info"));
				return reply("1", "", null, key, false);
			case "F_FRIEND_LIST":
				return friendList(me, key, number(data, "page"), number(data, "limit"));
			case "F_GET_FRIEND_ID_LIST":
				return friendIdList(me, key);
			case "F_GET_GENERAL_INFO":
				return generalInfo(me, key, text(data, "friend_id"));
			case "C_GET_INFO_LIST_USER":
				return infoListUser(me, key, data.get("list_id"));
			case "F_FRIEND_INVITE":
				return friendInvite(me, key, text(data, "to"));
			case "F_FRIEND_ACCEPT":
				return friendAnswer(me, key, text(data, "cid"), true);
			case "F_FRIEND_DENY":
				return friendAnswer(me, key, text(data, "cid"), false);
			case "SUGGEST_FRIEND":
				GAME_INFO.put(me, text(data, "info"));
				return suggestFriend(me, key, number(data, "page"));
			case "U_COUNTER":
				JsonObject counter = new JsonObject();
				counter.addProperty("total_group_pages", String.valueOf(GROUP_PAGES.size()));
				counter.addProperty("total_gm", "1");
				return reply("1", "", counter, key, false);
			case "C_GET_GROUP_PAGES":
				return page(GROUP_PAGES, number(data, "page"), 20, key);
			case "G_GAME_LIST_SDK":
				return gameList(number(data, "page"));
			case "C_GET_SYSTEM_CONVERSATIONS":
				return systemConversations(me, key);
			case "C_GET_SYSTEM_MESSAGES":
				return systemMessages(me, key, text(data, "room_id"), number(data, "time"));
			case "C_DELETE_SYSTEM_MESSAGES":
				return deleteSystemMessages(me, key, text(data, "cid"));
			case "C_DELETE_MESSAGES_ALL":
				return deleteAll(me, key, text(data, "room_id"));
			case "E_PROCESS_MESSAGE":
				return eventMessage(me, key, text(data, "content"));
			case "C_GET_RECENT_CONVERSATIONS":
				return recentConversations(me, key, number(data, "page"));
			case "C_GET_OLD_CONVERSATION":
				return oldConversation(me, key, text(data, "room_id"), number(data, "time"));
			case "C_GET_SUPPORT_MESSAGES":
				return supportMessages(me, key, number(data, "time"));
			case "C_GET_ROOM_INFO":
				return roomInfo(me, key, text(data, "room_id"));
			case "C_GET_GROUP_MEMBERS":
				return groupMembers(me, key, text(data, "room_id"), number(data, "page"));
			default:
				return reply("-12", "No such API: " + command, null, null, false);
		}
	}

	private static String userInfo(String me, String key) {
		ChatServer.User user = ChatServer.user(me);
		JsonObject info = new JsonObject();
		info.addProperty("full_name", user.name());
		info.addProperty("media_url", StandInServer.BASE + "/media/");
		info.addProperty("smartfox_ip", ChatServer.HOST);
		info.addProperty("smartfox_port", String.valueOf(ChatServer.PORT));
		info.addProperty("link", StandInServer.BASE + "/mobo");
		info.addProperty("ping", 30000L);
		info.addProperty("mobo_service_id", "1");
		info.addProperty("package_name", "vn.me.mobo");
		info.addProperty("friend_changed", 0);
		info.addProperty("language", LANGUAGES.containsKey(me) ? LANGUAGES.get(me) : "0");
		info.add("gm_info", supportUser());
		return reply("1", "", info, key, false);
	}

	private static String friendList(String me, String key, long page, long limit) {
		List<JsonObject> friends = new ArrayList<JsonObject>();
		for (String id : ChatServer.user(me).friends()) {
			friends.add(userItem(ChatServer.user(id), me));
		}
		return page(friends, page, limit > 0 ? (int) limit : 10, key);
	}

	private static String friendIdList(String me, String key) {
		JsonObject list = new JsonObject();
		JsonArray ids = new JsonArray();
		for (String id : ChatServer.user(me).friends()) {
			ids.add(id);
		}
		list.add("friends", ids);
		list.add("support_user", supportUser());
		return reply("1", "", list, key, false);
	}

	/** Code 2: no such user. */
	private static String generalInfo(String me, String key, String id) {
		ChatServer.User user = id == null ? null : ChatServer.user(id);
		if (user == null) {
			return reply("2", "No such user.", null, key, false);
		}
		return reply("1", "", userItem(user, me), key, false);
	}

	private static String infoListUser(String me, String key, JsonElement ids) {
		JsonArray items = new JsonArray();
		if (ids != null && ids.isJsonArray()) {
			for (JsonElement id : ids.getAsJsonArray()) {
				ChatServer.User user = ChatServer.user(id.getAsString());
				if (user != null) {
					items.add(userItem(user, me));
				}
			}
		}
		return reply("1", "", items, key, false);
	}

	private static String friendInvite(String me, String key, String to) {
		if (to == null || ChatServer.user(to) == null) {
			return reply("2", "No such user.", null, key, false);
		}
		if (ChatServer.user(me).friends().contains(to)) {
			return reply("2", "You are friends already.", null, key, false);
		}
		String cid = ChatServer.inviteFriend(me, to);
		if (cid == null) {
			return reply("2", "You cannot invite yourself.", null, key, false);
		}
		JsonObject sent = new JsonObject();
		sent.addProperty("cid", cid);
		return reply("1", "", sent, key, false);
	}

	/** Only a request sent to the caller can be answered; code 2 otherwise. */
	private static String friendAnswer(String me, String key, String cid, boolean accept) {
		boolean mine = false;
		for (ChatServer.Notice notice : ChatServer.user(me).notices()) {
			if (ChatServer.FRIEND_ROOM.equals(notice.roomId) && "1".equals(notice.type) && notice.cid.equals(cid)) {
				mine = true;
			}
		}
		if (!mine || !(accept ? ChatServer.acceptFriend(cid) : ChatServer.denyFriend(cid))) {
			return reply("2", "This friend request is no longer open.", null, key, false);
		}
		return reply("1", "", null, key, false);
	}

	/** Users who gave a location, not the caller nor a friend, nearest first; distance in metres. */
	private static String suggestFriend(String me, String key, long page) {
		final double[] here = LOCATIONS.get(me);
		List<String> friends = ChatServer.user(me).friends();
		List<Object[]> near = new ArrayList<Object[]>();
		for (Map.Entry<String, double[]> entry : LOCATIONS.entrySet()) {
			ChatServer.User user = ChatServer.user(entry.getKey());
			if (user != null && !user.id.equals(me) && !friends.contains(user.id)) {
				long metres = here == null ? -1 : Math.round(distance(here, entry.getValue()));
				near.add(new Object[]{user, entry.getValue(), metres});
			}
		}
		Collections.sort(near, (a, b) -> Long.compare((Long) a[2], (Long) b[2]));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Object[] item : near) {
			ChatServer.User user = (ChatServer.User) item[0];
			double[] at = (double[]) item[1];
			JsonObject suggest = new JsonObject();
			suggest.addProperty("id", user.id);
			suggest.addProperty("full_name", user.name());
			suggest.addProperty("avatar", user.avatar());
			suggest.addProperty("distance", String.valueOf(item[2]));
			suggest.addProperty("latitude", String.valueOf(at[0]));
			suggest.addProperty("longitude", String.valueOf(at[1]));
			suggest.addProperty("age", "");
			suggest.addProperty("sex", "");
			suggest.addProperty("character_name", GAME_INFO.containsKey(user.id) ? urlEncode(GAME_INFO.get(user.id)) : "");
			items.add(suggest);
		}
		return page(items, page, 10, key);
	}

	private static String gameList(long page) {
		int from = (int) Math.min(GAMES.size(), Math.max(0, page) * 10);
		int to = Math.min(GAMES.size(), from + 10);
		JsonObject list = new JsonObject();
		JsonArray games = new JsonArray();
		for (JsonObject game : GAMES.subList(from, to)) {
			games.add(game);
		}
		list.add("games", games);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", "1");
		m.put("msg", "");
		m.put("data", Base64.getEncoder().encodeToString(list.toString().getBytes(StandardCharsets.UTF_8)));
		m.put("last_page", to >= GAMES.size());
		return GSON.toJson(m);
	}

	/** The caller's system and admin rooms that hold notices, each with its newest one. */
	private static String systemConversations(String me, String key) {
		Map<String, ChatServer.Notice> newest = new LinkedHashMap<String, ChatServer.Notice>();
		for (ChatServer.Notice notice : ChatServer.user(me).notices()) {
			newest.put(notice.roomId, notice);
		}
		JsonArray items = new JsonArray();
		for (ChatServer.Notice notice : newest.values()) {
			boolean admin = !ChatServer.FRIEND_ROOM.equals(notice.roomId) && !ChatServer.SYSTEM_ROOM.equals(notice.roomId);
			JsonObject room = new JsonObject();
			room.addProperty("id", notice.roomId);
			room.addProperty("name", admin ? notice.fromName
					: ChatServer.FRIEND_ROOM.equals(notice.roomId) ? "Friend requests" : "System messages");
			room.addProperty("room_type", admin ? "4" : notice.roomId);
			room.addProperty("avatar", admin ? notice.fromAvatar : "");
			room.addProperty("is_group", "0");
			room.addProperty("is_admin", "1");
			room.addProperty("creator_id", admin ? notice.fromId : "");
			room.addProperty("is_reply", admin ? "1" : "0");
			JsonObject item = new JsonObject();
			item.add("room", room);
			item.add("last_message", sender(notice));
			items.add(item);
		}
		return reply("1", "", items, key, false);
	}

	/** Notices of one room older than time (all when time is 0), newest first, ten a page. */
	private static String systemMessages(String me, String key, String roomId, long time) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		List<ChatServer.Notice> notices = ChatServer.user(me).notices();
		for (int i = notices.size() - 1; i >= 0; i--) {
			ChatServer.Notice notice = notices.get(i);
			if (notice.roomId.equals(roomId) && (time <= 0 || notice.time < time)) {
				items.add(sender(notice));
			}
		}
		return page(items, 0, 10, key);
	}

	private static String deleteSystemMessages(String me, String key, String joined) {
		List<String> cids = new ArrayList<String>();
		for (String cid : (joined == null ? "" : joined).split(",")) {
			if (!cid.trim().isEmpty()) {
				cids.add(cid.trim());
			}
		}
		Map<String, List<String>> byRoom = new LinkedHashMap<String, List<String>>();
		for (ChatServer.Notice notice : ChatServer.user(me).notices()) {
			if (cids.contains(notice.cid)) {
				byRoom.computeIfAbsent(notice.roomId, room -> new ArrayList<String>()).add(notice.cid);
			}
		}
		if (byRoom.isEmpty()) {
			return reply("2", "No such message.", null, key, false);
		}
		for (Map.Entry<String, List<String>> room : byRoom.entrySet()) {
			ChatServer.deleteNotices(me, room.getKey(), room.getValue());
		}
		return reply("1", "", null, key, false);
	}

	/** A chat room's history is cleared for the caller only; a system or admin room loses its notices. */
	private static String deleteAll(String me, String key, String roomId) {
		if (roomId == null) {
			return reply("2", "No such room.", null, key, false);
		}
		if (ChatServer.room(roomId) != null) {
			CLEARED.computeIfAbsent(me, user -> new HashMap<String, Long>()).put(roomId, System.currentTimeMillis());
			return reply("1", "", null, key, false);
		}
		boolean any = ChatServer.FRIEND_ROOM.equals(roomId) || ChatServer.SYSTEM_ROOM.equals(roomId);
		for (ChatServer.Notice notice : ChatServer.user(me).notices()) {
			any |= notice.roomId.equals(roomId);
		}
		if (!any) {
			return reply("2", "No such room.", null, key, false);
		}
		ChatServer.deleteNotices(me, roomId, null);
		return reply("1", "", null, key, false);
	}

	/**
	 * A message to an admin's event room ("adminId_userId"): the admin answers it there (AdminMessage), and the
	 * answer is the reply.
	 */
	private static String eventMessage(String me, String key, String content) {
		JsonObject message;
		try {
			message = JsonParser.parseString(content).getAsJsonObject();
		} catch (RuntimeException e) {
			return reply("-1", "The message cannot be read.", null, key, false);
		}
		String roomId = text(message, "R");
		String text = text(message, "M");
		if (roomId == null || !roomId.endsWith("_" + me) || text == null || text.isEmpty()) {
			return reply("2", "No such event room.", null, key, false);
		}
		String adminId = roomId.substring(0, roomId.length() - me.length() - 1);
		String adminName = adminId;
		String adminAvatar = "";
		for (ChatServer.Notice notice : ChatServer.user(me).notices()) {
			if (notice.roomId.equals(roomId)) {
				adminName = notice.fromName;
				adminAvatar = notice.fromAvatar;
			}
		}
		String cid = ChatServer.adminMessage(me, adminId, adminName, adminAvatar, "Received: " + text);
		for (ChatServer.Notice notice : ChatServer.user(me).notices()) {
			if (notice.cid.equals(cid)) {
				return reply("1", "", sender(notice), key, false);
			}
		}
		return reply("2", "No such event room.", null, key, false);
	}

	/** The caller's rooms that hold messages, newest activity first; deleted "1" when cleared since. */
	private static String recentConversations(String me, String key, long page) {
		List<ChatServer.Message> lasts = new ArrayList<ChatServer.Message>();
		Map<String, ChatServer.Room> rooms = new HashMap<String, ChatServer.Room>();
		for (ChatServer.Room room : ChatServer.roomsOf(me)) {
			List<ChatServer.Message> messages = room.messages();
			if (!messages.isEmpty()) {
				lasts.add(messages.get(messages.size() - 1));
				rooms.put(room.id, room);
			}
		}
		Collections.sort(lasts, (a, b) -> Long.compare(b.time, a.time));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (ChatServer.Message last : lasts) {
			ChatServer.Room room = rooms.get(last.roomId);
			JsonObject info = new JsonObject();
			info.addProperty("id", room.id);
			if (room.group) {
				info.addProperty("name", room.name());
				info.addProperty("avatar", "");
				info.addProperty("friend_id", "");
			} else {
				ChatServer.User other = ChatServer.user(otherOf(room.id, me));
				info.addProperty("name", other == null ? "" : other.name());
				info.addProperty("avatar", other == null ? "" : other.avatar());
				info.addProperty("friend_id", otherOf(room.id, me));
			}
			info.addProperty("is_group", room.group ? "1" : "0");
			info.addProperty("creator_id", "");
			info.addProperty("is_support", !room.group && GM_ID.equals(otherOf(room.id, me)) ? "1" : "0");
			info.addProperty("is_page", "0");
			info.addProperty("on_notify", "1");
			info.addProperty("room_type", room.group ? "1" : "0");
			info.addProperty("total_members", String.valueOf(room.members().size()));
			info.addProperty("deleted", last.time <= cleared(me, room.id) ? "1" : "0");
			JsonObject item = new JsonObject();
			item.add("room", info);
			item.add("last_message", messageItem(last));
			items.add(item);
		}
		return page(items, page, 20, key);
	}

	/** Messages of a room up to time, after the caller's last clearing, newest first, ten a page; code 2: none. */
	private static String oldConversation(String me, String key, String roomId, long time) {
		ChatServer.Room room = roomId == null ? null : ChatServer.room(roomId);
		if (room == null || !room.members().contains(me)) {
			return reply("2", "No more messages.", null, key, false);
		}
		List<JsonObject> items = history(me, room, time, false);
		return items.isEmpty() ? reply("2", "No more messages.", null, key, false) : page(items, 0, 10, key);
	}

	/** The caller's room with the support user, as {user_id, content}; code 2: none. */
	private static String supportMessages(String me, String key, long time) {
		supportUser();
		ChatServer.Room room = ChatServer.room(pairId(me, GM_ID));
		List<JsonObject> items = room == null ? new ArrayList<JsonObject>() : history(me, room, time, true);
		return items.isEmpty() ? reply("2", "No messages.", null, key, false) : page(items, 0, 20, key);
	}

	/** Code 2: the caller is not in that room. */
	private static String roomInfo(String me, String key, String roomId) {
		ChatServer.Room room = roomId == null ? null : ChatServer.room(roomId);
		if (room == null || !room.members().contains(me)) {
			return reply("2", "You are not in this group.", null, key, false);
		}
		ChatServer.User other = room.group ? null : ChatServer.user(otherOf(room.id, me));
		JsonObject info = new JsonObject();
		info.addProperty("id", room.id);
		info.addProperty("name", room.group ? room.name() : other == null ? "" : other.name());
		info.addProperty("avatar", room.group || other == null ? "" : other.avatar());
		info.addProperty("is_group", room.group ? "1" : "0");
		info.addProperty("is_page", "0");
		info.addProperty("total_members", String.valueOf(room.members().size()));
		info.addProperty("room_type", room.group ? "1" : "0");
		info.addProperty("on_notify", "1");
		info.addProperty("group_page_type", "0");
		return reply("1", "", info, key, false);
	}

	/** {list: members}, twenty a page; code 2: the caller is not in that room. */
	private static String groupMembers(String me, String key, String roomId, long page) {
		ChatServer.Room room = roomId == null ? null : ChatServer.room(roomId);
		if (room == null || !room.members().contains(me)) {
			return reply("2", "You are not in this group.", null, key, false);
		}
		List<String> members = room.members();
		int from = (int) Math.min(members.size(), Math.max(0, page) * 20);
		int to = Math.min(members.size(), from + 20);
		JsonArray list = new JsonArray();
		for (String id : members.subList(from, to)) {
			list.add(userItem(ChatServer.user(id), me));
		}
		JsonObject data = new JsonObject();
		data.add("list", list);
		return reply("1", "", data, key, to >= members.size());
	}

	// ---- shapes

	/** A user as ChatItem reads it, seen by the viewer. */
	private static JsonObject userItem(ChatServer.User user, String viewerId) {
		boolean requested = false;
		for (ChatServer.Notice notice : user.notices()) {
			if (ChatServer.FRIEND_ROOM.equals(notice.roomId) && "1".equals(notice.type) && notice.fromId.equals(viewerId)) {
				requested = true;
			}
		}
		JsonObject item = new JsonObject();
		item.addProperty("id", user.id);
		item.addProperty("username", user.id);
		item.addProperty("full_name", user.name());
		item.addProperty("name", user.name());
		item.addProperty("avatar", user.avatar());
		item.addProperty("online", user.online() ? 1 : 0);
		item.addProperty("is_online", user.online() ? "1" : "0");
		item.addProperty("is_friend", user.friends().contains(viewerId) ? "1" : "0");
		item.addProperty("is_request", requested ? "1" : "0");
		return item;
	}

	/** A notice as SystemMessageSender reads it. */
	private static JsonObject sender(ChatServer.Notice notice) {
		JsonObject sender = new JsonObject();
		sender.addProperty("user_id", notice.fromId);
		sender.addProperty("full_name", notice.fromName);
		sender.addProperty("avatar", notice.fromAvatar);
		sender.addProperty("content", notice.content());
		sender.addProperty("time", String.valueOf(notice.time));
		return sender;
	}

	/** A chat message as the history and recent-conversation readers take it. */
	private static JsonObject messageItem(ChatServer.Message message) {
		ChatServer.User from = ChatServer.user(message.from);
		JsonObject item = new JsonObject();
		item.addProperty("user_id", message.from);
		item.addProperty("full_name", from == null ? "" : from.name());
		item.addProperty("avatar", from == null ? "" : from.avatar());
		item.addProperty("content", message.content);
		item.addProperty("time", String.valueOf(message.time));
		return item;
	}

	private static List<JsonObject> history(String me, ChatServer.Room room, long time, boolean plain) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		long since = cleared(me, room.id);
		List<ChatServer.Message> messages = room.messages();
		for (int i = messages.size() - 1; i >= 0; i--) {
			ChatServer.Message message = messages.get(i);
			if (message.time > since && (time <= 0 || message.time <= time)) {
				if (plain) {
					JsonObject item = new JsonObject();
					item.addProperty("user_id", message.from);
					item.addProperty("content", message.content);
					items.add(item);
				} else {
					items.add(messageItem(message));
				}
			}
		}
		return items;
	}

	/** The support user, a chat server user from its first use on. */
	private static JsonObject supportUser() {
		if (ChatServer.user(GM_ID) == null) {
			ChatServer.addUser(GM_ID, GM_NAME, "");
		}
		ChatServer.User gm = ChatServer.user(GM_ID);
		JsonObject user = new JsonObject();
		user.addProperty("id", gm.id);
		user.addProperty("game_id", "1");
		user.addProperty("full_name", gm.name());
		user.addProperty("avatar", gm.avatar());
		return user;
	}

	private static String page(List<JsonObject> all, long page, int size, String key) {
		int from = (int) Math.min(all.size(), Math.max(0, page) * size);
		int to = Math.min(all.size(), from + size);
		JsonArray items = new JsonArray();
		for (JsonObject item : all.subList(from, to)) {
			items.add(item);
		}
		return reply("1", "", items, key, to >= all.size());
	}

	private static String reply(String code, String msg, JsonElement data, String key, boolean lastPage) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("msg", msg);
		if (data != null) {
			m.put("data", SecurityUtils.encryptRC4(key, data.toString()));
		}
		m.put("last_page", lastPage);
		return GSON.toJson(m);
	}

	// ---- helpers

	/** As ChatApi.cacheSessionKey: MD5 of Base64(token + user id), first 10 characters. */
	private static String keyOf(String token, String userId) {
		return SecurityUtils.getMD5(Base64.getEncoder().encodeToString((token + userId).getBytes(StandardCharsets.UTF_8)))
				.substring(0, 10);
	}

	private static long cleared(String me, String roomId) {
		Map<String, Long> rooms = CLEARED.get(me);
		Long time = rooms == null ? null : rooms.get(roomId);
		return time == null ? 0 : time;
	}

	/** The other side of a 1-1 room "a_b". */
	private static String otherOf(String roomId, String me) {
		String[] ids = roomId.split("_");
		return ids.length == 2 && ids[0].equals(me) ? ids[1] : ids[0];
	}

	/** As ChatUtils.generateGroupId: the smaller id first. */
	private static String pairId(String a, String b) {
		try {
			return Long.parseLong(a) < Long.parseLong(b) ? a + "_" + b : b + "_" + a;
		} catch (NumberFormatException e) {
			return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
		}
	}

	/** Great-circle distance in metres between two {latitude, longitude}. */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0]))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String text(JsonObject json, String name) {
		JsonElement element = json.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	/** A number sent as a number or as text; 0 when absent. */
	private static long number(JsonObject json, String name) {
		String value = text(json, name);
		try {
			return value == null ? 0 : (long) Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
