/*
 * Connects the chat feature to a SmartFox server and relays chat operations to it through static
 * methods that share a single client, ping timer and connection flag. connectIfNeeded is the entry
 * point: it connects at once when the server host and port are known, and otherwise fetches the
 * user profile over the HTTP chat API and stores the returned settings first. After the socket
 * connects, the listener logs in, starts the periodic ping, saves a new session id and, optionally
 * after a language update, calls syncChatData. syncChatData fires several independent API requests
 * whose callbacks decrypt their payloads and write friends, rooms, admins and conversations into
 * the local chat database. The group, chat and ping methods build SFSObject parameter maps and
 * send them as extension requests over the same client, so they need a connected client first.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.model.ModelUserInfo;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.RecentConversation;
import vn.lanbevan.mobo.sdk.chat.core.SystemConversationItem;
import vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class SmartfoxService {

    /**
     * Shared by every method here; it is built lazily in connect and set back to null by close, so
     * after close the next connect creates a new client with a new message handler.
     */
    private static SmartFoxClient client;
    /**
     * Holds the single periodic ping timer; null when no ping is running.
     */
    private static Timer pingTimer;
    /**
     * Ping period handed to Timer, so it is read as milliseconds; it is filled from the user-info
     * response, and while it stays 0 startPing schedules nothing.
     */
    public static long pingInterval = 0;
    /**
     * Re-entry guard for connectIfNeeded; it is cleared right after a direct connect starts, or in
     * the user-info callbacks when the profile has to be fetched first.
     */
    public static boolean connecting = false;

    /**
     * Wraps the command and its parameters in an ExtensionRequest on the shared client; it reads
     * client without a null check, so callers need connect to have run and close not to have run
     * since.
     */
    private static void sendExtensionRequest(String command, SFSObject sfsObject) {
        ExtensionRequest request = new ExtensionRequest(command, sfsObject);
        client.sendRequest(request);
    }

    /**
     * The list must hold at least one id: the loop builds "5;7;" from ["5","7"], and substring
     * then drops the trailing separator to give "5;7", but an empty list leaves "" and
     * substring(0, -1) throws.
     */
    public static void addUsersToGroup(String groupId, List<String> userIds) {
        String userIdsStr = "";
        for (String id : userIds) {
            userIdsStr += id + ";";
        }
        userIdsStr = userIdsStr.substring(0, userIdsStr.length() - 1);
        SFSObject sfsObject = new SFSObject();
        sfsObject.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));
        sfsObject.put("userIds", new SFSDataWrapper(SFSDataType.UTF_STRING, userIdsStr));
        // A fresh random UUID tags each request.
        sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, UUID.randomUUID().toString()));
        sendExtensionRequest("addUserToGroup", sfsObject);
    }

    /**
     * Connects only when there is no client or it has dropped; an existing live connection is left
     * alone and no sync is run.
     */
    private static void connectThenSync(final boolean isUpdateLanguageNeeded) {

        if (client == null || !client.isConnected()) {

            // Tears down any stale client and ping timer first, so the connect below always builds
            // a new client bound to the listener given here.
            close();

            // A port with non-digit characters is not passed to connect; the code defers to
            // connectIfNeeded instead, which returns at once when entered from connectIfNeeded
            // because the connecting flag is still set.
            if (!TextUtils.isDigitsOnly(ChatSettings.getInstance().getSmartfoxPort())) {
                connectIfNeeded();
            } else {
                // The listener runs once the socket is up; login must follow connect, and each new
                // connection gets a new session id that syncChatData then attaches to cached
                // friends and rooms.
                connect(new ResultListener<String>() {
                    @Override
                    public void onSuccess(String result) {

                        // Đăng nhập vào hệ thống
                        login();

                        // Start ping
                        startPing();

                        // Start a new session
                        String newSession = UUID.randomUUID().toString();
                        ChatSessionManager.getInstance().saveSessionId(newSession);

                        // When the server holds a different language than the game, the language
                        // is updated first and syncChatData runs from that update's success
                        // callback, so a failed update means no sync.
                        if (isUpdateLanguageNeeded) {
                            updateLanguage();
                        } else {
                            syncChatData();
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        // On connect failure, close drops the client so a later call starts from
                        // scratch.
                        SdkLogger.getInstance().error("SmartfoxService", "Connect Smartfox fail: " + error);
                        close();
                    }
                });
            }
        }
    }

    /**
     * stopPing runs before disconnect so the timer thread stops sending pings over a closing
     * client; clearing client lets isConnected report false.
     */
    public static void close() {
        if (client != null) {
            stopPing();
            client.disconnect();
            client = null;
        }
    }

    /**
     * The handler, and so the listener, is fixed when the client is created; a reused client keeps
     * its first listener, which is why callers close the client before calling this.
     */
    private static void connect(ResultListener<String> listener) {
        try {
            if (client == null) {
                SmartfoxMessageHandler messageHandler = new SmartfoxMessageHandler(listener);
                client = new SmartFoxClient(messageHandler);
            }
            // Host and port come from ChatSettings, which fetchUserInfo fills.
            client.connect(ChatSettings.getInstance().getSmartfoxHost(), Integer.parseInt(ChatSettings.getInstance().getSmartfoxPort()));
        } catch (NumberFormatException e) {
            // A port that is not an integer is only logged, and then neither listener callback is
            // ever called.
            SdkLogger.getInstance().error("SmartfoxService", "Smartfox port error: " + ChatSettings.getInstance().getSmartfoxPort());
        }
    }

    public static void leaveGroup(String groupId) {
        SFSObject sfsObject = new SFSObject();
        sfsObject.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));
        sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, UUID.randomUUID().toString()));
        sendExtensionRequest("leaveGroup", sfsObject);
    }

    /**
     * Returns the request time as a string, used both as the message timestamp and as request_id,
     * or null when the client is not connected or sending throws; a null client also ends up here
     * as a caught exception, giving null.
     */
    public static String sendTextMessage(String content, String roomId, String chatId) {
        String timestamp = null;

        try {
            if (client.isConnected()) {
                String requestTime = String.valueOf(System.currentTimeMillis());

                JSONObject jso = new JSONObject();
                jso.put("R", roomId);
                jso.put("T", requestTime);
                // The text is URL-encoded in UTF-8 before it goes into the JSON, and the whole
                // JSON is then RC4-encrypted with the session key, so the server gets a single
                // opaque string.
                jso.put("M", URLEncoder.encode(content, "UTF-8"));
                jso.put("CID", chatId);

                String data = SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), jso.toString());
                SFSObject sfsObject = new SFSObject();
                sfsObject.put("content", new SFSDataWrapper(SFSDataType.UTF_STRING, data));
                sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, requestTime));

                sendExtensionRequest("chat", sfsObject);
                // timestamp is set only after the send call returns, so any exception above leaves
                // the result null.
                timestamp = requestTime;
            }

        } catch (Exception e) {
            SdkLogger.getInstance().error("SmartfoxService", "sendTextMessage Error: " + e.getMessage());
        }

        return timestamp;
    }

    /**
     * Logs in with the user id as SmartFox user name, an empty password and the client's zone; the
     * token, device id and service id travel in the parameter object, with appId fixed at 1.
     */
    private static void login() {
        String token = UserSession.getInstance().getAccessToken();
        String deviceId = PhoneInformation.getInstance().getDeviceId();
        String moboServiceId = ChatSettings.getInstance().getMoboServiceId();
        String userName = UserSession.getInstance().getUserId();

        SFSObject sfsObject = new SFSObject();
        sfsObject.put("token", new SFSDataWrapper(SFSDataType.UTF_STRING, token));
        sfsObject.put("deviceId", new SFSDataWrapper(SFSDataType.UTF_STRING, deviceId));
        sfsObject.put("moboServiceId", new SFSDataWrapper(SFSDataType.UTF_STRING, moboServiceId));
        sfsObject.put("appId", new SFSDataWrapper(SFSDataType.INT, 1));
        LoginRequest loginRequest = new LoginRequest(userName, "", client.getZone(), sfsObject);
        client.sendRequest(loginRequest);
    }

    /**
     * Unlike the other group requests, this one sends no request_id.
     */
    public static void changeGroupInfo(String groupId, String groupName) {
        SFSObject sfsObject = new SFSObject();

        sfsObject.put("groupId", new SFSDataWrapper(SFSDataType.UTF_STRING, groupId));

        // The name key is added only when the name is non-empty, so a null or blank name sends
        // just the group id.
        if (groupName != null && !groupName.isEmpty()) {
            sfsObject.put("name", new SFSDataWrapper(SFSDataType.UTF_STRING, groupName));
        }
        sendExtensionRequest("changeGroupInfo", sfsObject);
    }

    /**
     * Does nothing while chat is disabled or another connect attempt is marked in progress.
     */
    public static void connectIfNeeded() {
        if (!ChatSettings.getInstance().isChatDisabled() && !connecting) {
            connecting = true;

            // Start smartfox connection here.
            String sfPort = ChatSettings.getInstance().getSmartfoxPort();
            String moboServiceId = DomainConfig.getInstance().getMoboSfsUrl();
            // With both the SmartFox URL and the port known, it connects straight away without a
            // language check; otherwise it fetches the user profile, which fills these settings
            // and then connects.
            if (!TextUtils.isEmpty(moboServiceId) && !TextUtils.isEmpty(sfPort)) {
                connectThenSync(false);
                // The flag is cleared as soon as connectThenSync returns, before the asynchronous
                // connect has completed.
                connecting = false;
            } else {
                fetchUserInfo();
            }
        }
    }

    /**
     * Requests the user profile; the callback decides from the response code whether chat is
     * enabled, stores the connection settings and triggers the connection.
     */
    private static void fetchUserInfo() {
        try {
            ResultListener<String> listener = new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    SdkLogger.getInstance().error("SmartfoxService", "getUserInfo error: " + error);
                    // A failed request both releases the guard and turns chat off.
                    connecting = false;
                    ChatSettings.getInstance().setChatEnabled(false);
                }

                @Override
                public void onSuccess(String result) {
                    connecting = false;
                    Message message = Message.GSON.fromJson(result, Message.class);

                    if (MoboSDK.getInstance().isBugFlag())
                        SdkLogger.getInstance().debug("DEBUG", "getUserInfo >>> result >>> " + result);

                    // Code "1" means success; "-10" and "-1000" turn chat off, the second also
                    // recording maintenance mode and its message; any other code leaves the
                    // settings unchanged.
                    switch (message.getCode()) {
                        case "1":
                            ChatSettings.getInstance().setChatEnabled(true);
                            try {

                                // The data field is RC4-decrypted with the session key before it
                                // can be parsed as JSON.
                                String objUserInfo = SecurityUtils.decryptRC4(
                                        ChatSettings.getInstance().getSessionKey(), message.getData()
                                        .toString());

                                JSONObject GM_user = new JSONObject(objUserInfo);

                                // An empty gm_info entry is removed before Gson parsing, so it
                                // maps to a missing field rather than an empty string; getString
                                // throws if the key is absent, and that lands in the catch below.
                                if (TextUtils.isEmpty(GM_user.getString("gm_info"))) {
                                    GM_user.remove("gm_info");

                                    objUserInfo = GM_user.toString();
                                }

                                ModelUserInfo userInfo = Message.GSON.fromJson(objUserInfo, ModelUserInfo.class);

                                if (userInfo != null) {
                                    ChatSettings.getInstance().setMediaUrl(userInfo.getMediaUrl());
                                    // The host comes from the domain configuration, not from the
                                    // profile; the port, server link, service id and other
                                    // settings come from the profile.
                                    ChatSettings.getInstance().setSmartfoxHost(DomainConfig
                                            .getInstance().getMoboSfsUrl());
                                    ChatSettings.getInstance().setSmartfoxPort(userInfo.getSmartfoxPort());
                                    ChatSettings.getInstance().setServerUrl(userInfo.getLink());
                                    ChatSettings.getInstance().setMoboServiceId(userInfo.getMoboServiceId());
                                    ChatSettings.getInstance().setPackageName(userInfo.getPackageName());
                                    ChatSettings.getInstance().setSupportUser(userInfo.getGameMaster());
                                    ChatSettings.getInstance().setFriendChanged(userInfo.getFriendChanged());

                                    // Get interval ping time
                                    pingInterval = userInfo.getPing();

                                    // Update the language on the server first when it differs from the game's current language
                                    int langCode = AppGuiManager.getInstance().getLanguageCode();
                                    // The server language is compared as a string with the game's
                                    // numeric code, e.g. server "1" and game code 2 gives "1" vs
                                    // "2", so the language is updated before syncing.
                                    boolean isUpdateLanguageNeeded = !userInfo.getLanguage().equals(String.valueOf(langCode));
                                    connectThenSync(isUpdateLanguageNeeded);
                                } else {
                                    SdkLogger.getInstance().error("SmartfoxService", "Get user info error: " + objUserInfo);
                                }
                            } catch (Exception e) {
                                // Decryption, JSON or parsing failures all end here, and no
                                // connection is attempted.
                                SdkLogger.getInstance().error("SmartfoxService", "Decrypt data error: " + e.getMessage());
                            }
                            break;
                        case "-10":
                            ChatSettings.getInstance().setChatEnabled(false);
                            // Code "-10" is logged as a missing mobo service id and disables chat.
                            SdkLogger.getInstance().error("SmartfoxService", "getUserInfo Error: there's no mobo service id!");
                            break;
                        case "-1000":
                            SdkLogger.getInstance().error("SmartfoxService", "Server maintain [Code = -1000]");
                            ChatSettings.getInstance().setChatEnabled(false);
                            ChatSettings.getInstance().setMaintenance(true);
                            ChatSettings.getInstance().setMaintenanceMessage(message.getMsg());
                            break;
                        default:
                            break;
                    }
                }
            };
            ChatApi.getInstance().getUserInfo(listener);
        } catch (Exception e) {
            connecting = false;
            SdkLogger.getInstance().error("SmartfoxService", "connectSmartfox Error: " + e.getMessage());
        }
    }

    /**
     * Restores a dropped connection with a fresh login and ping, but unlike connectThenSync it
     * keeps the current session id and does not resync chat data.
     */
    public static void reconnect() {
        if (client == null || !client.isConnected()) {
            close();

            connect(new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    // Đăng nhập vào hệ thống
                    login();
                    // Start ping
                    startPing();
                }

                @Override
                public void onFail(String error) {
                    SdkLogger.getInstance().error("SmartfoxService", "Connect Smartfox fail: " + error);
                    close();
                }
            });
        }
    }

    /**
     * Sends the game's current language code to the server and, only on success, goes on to
     * syncChatData.
     */
    private static void updateLanguage() {
        try {
            int languageCode = AppGuiManager.getInstance().getLanguageCode();
            ChatApi.getInstance().updateUserInfo(languageCode, new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    syncChatData();
                }

                @Override
                public void onFail(String error) {
                    SdkLogger.getInstance().error("SmartfoxService", "updateLanguage fail: " + error);
                }
            });
        } catch (Exception e) {
            SdkLogger.getInstance().error("SmartfoxService", "updateLanguage error: " + e.getMessage());
        }
    }

    /**
     * Fires the friend, system-conversation, recent-conversation, location and game-info requests
     * one after another without waiting, so their callbacks may run in any order and each writes
     * its own part of the cache; a failure in one callback does not stop the others.
     */
    private static void syncChatData() {

        try {

            //  ================
            //      FRIENDS
            //  ================
            ChatApi.getInstance().getFriendList(0, 100,
                    new ResultListener<String>() {
                        @Override
                        public void onSuccess(String response) {
                            ModelGameMessage gameMsg = Message.GSON
                                    .fromJson(response, ModelGameMessage.class);
                            switch (gameMsg.getCode()) {
                                case "1":
                                    try {
                                        String jsonData = SecurityUtils.decryptRC4(
                                                ChatSettings.getInstance().getSessionKey(), gameMsg.getData());
                                        TypeToken<List<ChatItem>> type = new TypeToken<List<ChatItem>>() {
                                        };
                                        List<ChatItem> listFriends = Message.GSON.fromJson(jsonData, type.getType());
                                        // Each friend is cached with the current session id and
                                        // the item's online flag; the id string must parse as a
                                        // long, or the catch below skips the remaining items.
                                        for (ChatItem item : listFriends) {
                                            CachedFriend friend = new CachedFriend(Long.valueOf(item.getId()),
                                                    item.getFullName(), item.getAvatar(), item.getOnline(), 1, 0,
                                                    ChatSessionManager.getInstance().getSessionId());
                                            ChatDatabase.getInstance().addUser(friend);
                                        }
                                        // Records whether this page was the last, so a larger list
                                        // is marked as not fully loaded; any code other than "1"
                                        // also marks it as not full.
                                        ChatSettings.getInstance().setFullListFriend(gameMsg.isLastPage());
                                    } catch (Exception e) {
                                        SdkLogger.getInstance().error("SmartfoxService", "getFriendList error: " + e.getMessage());
                                    }
                                    break;
                                default:
                                    ChatSettings.getInstance().setFullListFriend(false);
                                    break;
                            }
                        }

                        @Override
                        public void onFail(String error) {
                            SdkLogger.getInstance().error("SmartfoxService", "getFriendList fail: " + error);
                        }
                    }
            );


            //  =====================
            //      SYSTEM MESSAGE
            //  =====================
            ChatApi.getInstance().getSystemConversation(
                    new ResultListener<String>() {
                        @Override
                        public void onSuccess(String response) {
                            Message message = Message.GSON.fromJson(response, Message.class);

                            switch (message.getCode()) {
                                case "1":

                                    try {
                                        // The decrypted payload is a JSON list of system
                                        // conversations, each holding a room and its last message.
                                        String jsonData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), message.getData().toString());
                                        TypeToken<List<SystemConversationItem>> type = new TypeToken<List<SystemConversationItem>>() {
                                        };
                                        List<SystemConversationItem> list = Message.GSON.fromJson(jsonData, type.getType());
                                        if (list != null) {
                                            for (SystemConversationItem item : list) {
                                                MoboAdmin admin = item.getRoom();
                                                // For room type "4" the user id is the part of the
                                                // admin id before the first underscore, e.g.
                                                // "123_abc" gives "123".
                                                if (admin.getRoomType().equals("4")) {
                                                    admin.setUserId(admin.getAdminId().split("_")[0]);
                                                }
                                                // Every admin room is stored as shown and unread.
                                                admin.setIsShown(1);
                                                admin.setIsRead(0);

                                                SystemMessageSender messageSender = item.getLastMessage();
                                                // The last message content is itself JSON holding
                                                // the chat payload.
                                                ChatPayload payload = Message.GSON
                                                        .fromJson(messageSender.getContent(), ChatPayload.class);

                                                // Conversations whose payload has a hideMessage
                                                // value are skipped entirely: no admin, message or
                                                // conversation is stored for them.
                                                if (payload != null && TextUtils.isEmpty(payload.getHideMessage())) {
                                                    ChatDatabase.getInstance().putAdmin(admin);

                                                    // The message itself is stored for all room types
                                                    // except "4"; type "4" rooms get only the admin row
                                                    // and conversation entry.
                                                    if (!admin.getRoomType().equals("4")) {
                                                        MoboMessage moboMessage = new MoboMessage(payload.getTime(), messageSender.getUserId(), messageSender.getFullname(), messageSender.getAvatar(),
                                                                payload.getRoomId(), URLDecoder.decode(payload.getMessage(), "UTF-8"), messageSender.getTime(),
                                                                payload.getChatId(), payload.getActivityType(), 1);
                                                        ChatDatabase.getInstance().putMember(moboMessage);
                                                    }

                                                    // Update conversation
                                                    String msgChat;
                                                    // The snippet uses the decoded text only for the
                                                    // activity types listed per room type ("4": 1 or 5;
                                                    // "1": 1, 2 or 4; "2": 1; any other room type always
                                                    // uses the text), and otherwise the localized media
                                                    // placeholder string.
                                                    if (admin.getRoomType().equals("4")) {
                                                        if ("1".equals(payload.getActivityType()) || "5".equals(payload.getActivityType())) {
                                                            msgChat = URLDecoder.decode(payload.getMessage(), "UTF-8");
                                                        } else {
                                                            msgChat = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                                                        }
                                                    } else if (admin.getRoomType().equals("1")) {
                                                        if ("1".equals(payload.getActivityType())
                                                                || "2".equals(payload.getActivityType())
                                                                || "4".equals(payload.getActivityType())) {
                                                            msgChat = URLDecoder.decode(payload.getMessage(), "UTF-8");
                                                        } else {
                                                            msgChat = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                                                        }
                                                    } else if (admin.getRoomType().equals("2")) {
                                                        if ("1".equals(payload.getActivityType())) {
                                                            msgChat = URLDecoder.decode(payload.getMessage(), "UTF-8");
                                                        } else {
                                                            msgChat = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_recent_single_media_message"));
                                                        }
                                                    } else {
                                                        msgChat = URLDecoder.decode(payload.getMessage(), "UTF-8");
                                                    }

                                                    // The conversation id is the admin id before its
                                                    // first underscore parsed as a long, e.g. "123_abc"
                                                    // gives 123; a non-numeric prefix throws and the
                                                    // catch ends processing of the remaining items.
                                                    ChatConversation chatConversation = new ChatConversation(Long.valueOf(admin.getAdminId().split("_")[0]), admin.getAdminId(),
                                                            msgChat, payload.getTime(), 0, "", 1);
                                                    ChatDatabase.getInstance().putGroup(chatConversation);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        SdkLogger.getInstance().error("SmartfoxService", "getSystemConversations Error: " + e.getMessage());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onFail(String error) {
                            SdkLogger.getInstance().error("SmartfoxService", "getSystemConversation onFail: " + error);
                        }
                    }
            );


            //  =====================
            //      RECENT CONVERSATION
            //  =====================
            ChatApi.getInstance().getRecentConversation(0, new ResultListener<String>() {
                @Override
                public void onSuccess(String response) {
                    // Recent conversations are requested from offset 0; rooms marked deleted "1"
                    // are skipped.
                    Message message = Message.fromJson(response, Message.class);

                    switch (message.getCode()) {
                        case "1":
                            try {
                                String jsonData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), message.getData().toString());
                                TypeToken<List<RecentConversation>> type = new TypeToken<List<RecentConversation>>() {
                                };

                                List<RecentConversation> list = Message.GSON.fromJson(jsonData, type.getType());
                                List<ChatConversation> chatConversations = new ArrayList<>();

                                for (RecentConversation item : list) {
                                    if (!"1".equals(item.getRoom().getDeleted())) {
                                        // The last message time serves both as the conversation's
                                        // id and as its time.
                                        long timeSent = Long.valueOf(item.getLastMessage().getTime());
                                        ChatPayload payload = Message.fromJson(item.getLastMessage().getContent(), ChatPayload.class);

                                        String snippet;
                                        String smallIcon;
                                        // A payload without text gets the bold sender name plus
                                        // the media placeholder; room type "1" gets the bold
                                        // sender name plus the decoded text; any other type gets
                                        // only the decoded text, with the friend id as the small
                                        // icon.
                                        if (payload.getMessage() == null) {
                                            snippet = "<font color=#000000><b>" + item.getLastMessage().getFullName() + "</b></font>" + ": "
                                                    + MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper
                                                    .getStringId("menu_chat_compose_recent_single_media_message"));
                                            smallIcon = "";
                                        } else if ("1".equals(item.getRoom().getRoomType())) {
                                            snippet = "<font color=#000000><b>" + item.getLastMessage().getFullName() + "</b></font>: "
                                                    + URLDecoder.decode(payload.getMessage(), "UTF-8");
                                            smallIcon = "";
                                        } else {
                                            snippet = URLDecoder.decode(payload.getMessage(), "UTF-8");
                                            smallIcon = item.getRoom().getFriendId();
                                        }

                                        ChatConversation chatConversation = new ChatConversation(timeSent, item.getRoom().getRoomId(),
                                                snippet,
                                                timeSent, 0, smallIcon, 0);
                                        chatConversations.add(chatConversation);

                                        // Member count is parsed only for room type "1"; other
                                        // rooms store 0, and every room is tagged with the current
                                        // session id.
                                        GroupInfo groupInfo = new GroupInfo(timeSent, item.getRoom().getRoomId(),
                                                item.getRoom().getName(), item.getRoom().getAvatar(),
                                                0, Integer.valueOf(item.getRoom().getRoomType()), 0, "1".equals(item.getRoom().getRoomType()) ? Integer.valueOf(item.getRoom().getMemberCount()) : 0,
                                                ChatSessionManager.getInstance().getSessionId());
                                        ChatDatabase.getInstance().putRoom(groupInfo);
                                    }
                                }

                                // Conversations are written in one batch after the loop, while
                                // rooms are written one by one inside it, so an exception midway
                                // leaves earlier rooms saved but no conversations.
                                ChatDatabase.getInstance().addGroups(chatConversations);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFail(String error) {
                }
            });

            // GET LOCATION
            String lat = ChatUtils.getLatitude(MoboSDK
                    .getInstance().getActivity());
            String lng = ChatUtils.getLongitude(MoboSDK
                    .getInstance().getActivity());
            // Location is sent only when both coordinates are non-empty; note that the call takes
            // longitude before latitude, and its result is ignored.
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                ChatApi.getInstance().updateLocation(lng, lat, new ResultListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onFail(String error) {
                    }
                });
            }


            //  ===============
            //      GAME INFO
            //  ===============

            try {
                // The game info upload has its own try so that a failure while building it is
                // logged separately from the other sync errors.
                ChatApi.getInstance().uploadGameInfo(MoboSDK
                                .getInfoGame(),
                        new ResultListener<String>() {
                            @Override
                            public void onSuccess(String arg0) {
                                SdkLogger.getInstance().debug("SmartfoxService", "uploadGameInfo success: " + arg0);
                            }

                            @Override
                            public void onFail(String arg0) {
                                SdkLogger.getInstance().debug("SmartfoxService", "uploadGameInfo fail: " + arg0);
                            }
                        });
            } catch (Exception e) {
                SdkLogger.getInstance().error("SmartfoxService", "uploadGameInfo error: " + e);
            }
        } catch (Exception e) {
            SdkLogger.getInstance().error("SmartfoxService", "getChatData error: " + e.getMessage());
        }
    }

    public static void startPing() {

        // Starts only when connected and a non-zero interval is known; a null client throws here.
        if (client.isConnected() && pingInterval != 0) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    SdkLogger.getInstance().debug("SmartfoxService", "~> ping");
                    sendExtensionRequest("ping", new SFSObject());
                }
            };
            // Any earlier timer is cancelled first, so at most one ping timer runs.
            stopPing();
            pingTimer = new Timer();
            // With an interval of 30000 the first ping goes out after 30 s and then every 30 s on
            // the timer's own thread.
            pingTimer.schedule(timerTask, pingInterval, pingInterval);
        }
    }

    /**
     * cancel stops future runs, purge drops the cancelled task, and the null marks that no timer
     * is active; safe to call repeatedly.
     */
    public static void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer.purge();
            pingTimer = null;
        }
    }

    /**
     * False when there is no client, otherwise the client's own connection state.
     */
    public static Boolean isConnected() {
        return (client != null && client.isConnected());
    }

    /**
     * The ids are joined with ";" just as in addUsersToGroup; an empty list makes substring throw,
     * which is caught and logged so no request is sent.
     */
    public static void createGroup(List<String> userIds) {
        try {
            String userIdsStr = "";
            for (String id : userIds) {
                userIdsStr += id + ";";
            }
            userIdsStr = userIdsStr.substring(0, userIdsStr.length() - 1);

            SFSObject sfsObject = new SFSObject();
            // The group is created with a null content value and an empty name.
            sfsObject.put("content", new SFSDataWrapper(SFSDataType.NULL, null));
            sfsObject.put("userIds", new SFSDataWrapper(SFSDataType.UTF_STRING, userIdsStr));
            sfsObject.put("name", new SFSDataWrapper(SFSDataType.UTF_STRING, ""));
            sfsObject.put("request_id", new SFSDataWrapper(SFSDataType.UTF_STRING, UUID.randomUUID().toString()));
            sendExtensionRequest("createGroup", sfsObject);
        } catch (Exception e) {
            SdkLogger.getInstance().error("SmartfoxService", "createGroupChat Error: " + e.getMessage());
        }
    }
}
