/*
 * Keeps the chat module's shared runtime settings in one process-wide object reached through
 * getInstance. Server endpoints, session and device identifiers, maintenance switches and
 * connection flags live in plain fields. Four values (is_full_list_friend, number_of_chat,
 * current_chat_user_id, upload_contact) are instead written straight to PreferenceStore and read
 * back from it on every call. Setters replace values without validation. The getters for
 * extraParams, pendingIds and roomSessionMap hand out the live objects, so a change made by one
 * caller is seen by all others.
 */
package vn.lanbevan.mobo.sdk.chat.core;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatSettings {

    /**
     * The private constructor makes this the only instance; getInstance creates it on the first
     * call and returns the same object on every later call.
     */
    private static ChatSettings instance = null;
    /**
     * Unlike the other String fields, which start as "", packageName stays null until
     * setPackageName runs.
     */
    private String packageName;
    private String sessionKey = "";
    private String clientId = "";
    private String serverUrl = "";
    private String chatServerUrl = "";
    private String apiUrl = "";
    private String deviceId = "";
    private String fullname = "";
    private String mediaUrl = "";
    private int unreadCount = 0;
    private boolean active = false;
    /**
     * setExtraParams replaces this wholesale by storing the caller's map itself, so later edits by
     * that caller show up through getExtraParams.
     */
    private HashMap<String, String> extraParams = new HashMap<String, String>();
    /**
     * Has no setter; callers change it in place through the list that getPendingIds returns.
     */
    private List<String> pendingIds = new ArrayList<String>();
    /**
     * Starts as an empty CurrentChatRoom, so getSupportUser returns an object with null fields,
     * not null, until setSupportUser replaces it.
     */
    private CurrentChatRoom supportUser = new CurrentChatRoom();
    /**
     * Every boolean field from here down starts false. Only connectionState, at 3, and
     * friendChanged, at 0, have non-boolean defaults.
     */
    private boolean notifyEnabled = false;
    /**
     * Defaults to 3 until setConnectionState is called. No range check is applied to new values.
     */
    private int connectionState = 3;
    private boolean chatEnabled = false;
    private boolean forceLogout = false;
    /**
     * The maintenance flag and its message are set separately. Setting maintenance to true leaves
     * maintenanceMessage as it was, "" by default.
     */
    private boolean maintenance = false;
    private boolean gameListMaintenance = false;
    private String maintenanceMessage = "";
    private String gameListMaintenanceMessage = "";
    private boolean friendsLoaded = false;
    /**
     * Host and port are both kept as Strings, so any numeric parsing of the port falls to whoever
     * reads it.
     */
    private String smartfoxHost = "";
    private String smartfoxPort = "";
    private String moboServiceId = "";
    private int friendChanged = 0;
    private boolean loggedIn = false;
    private boolean reconnecting = false;
    private HashMap<String, String> roomSessionMap = new HashMap<String, String>();
    private boolean joinedRoom = false;
    private boolean joinedZone = false;
    private boolean connected = false;
    private boolean needLogin = false;

    private ChatSettings() {
    }

    public static ChatSettings getInstance() {
        if (instance == null) {
            instance = new ChatSettings();
        }
        return instance;
    }

    public void setSupportUser(CurrentChatRoom supportUser) {
        this.supportUser = supportUser;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public void setGameListMaintenance(boolean gameListMaintenance) {
        this.gameListMaintenance = gameListMaintenance;
    }

    public void setFriendsLoaded(boolean friendsLoaded) {
        this.friendsLoaded = friendsLoaded;
    }

    /**
     * Read back through isChatActive. This is a separate flag from the ones behind isChatEnabled
     * and isChatDisabled.
     */
    public void setActive(boolean boo) {
        active = boo;
    }

    public boolean isChatActive() {
        return active;
    }

    /**
     * Stored as an int in PreferenceStore rather than in a field: 1 for true, 0 for false.
     * isFullListFriend reads it back.
     */
    public void setFullListFriend(boolean boo) {
        if (boo) {
            PreferenceStore.putInt("is_full_list_friend", 1);
        } else {
            PreferenceStore.putInt("is_full_list_friend", 0);
        }
    }

    public void setExtraParams(HashMap<String, String> params) {
        extraParams = params;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public void setUnreadCount(int unreadChats) {
        this.unreadCount = unreadChats;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setChatServerUrl(String chatServerUrl) {
        this.chatServerUrl = chatServerUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMaintenanceMessage(String message) {
        maintenanceMessage = message;
    }

    public void setGameListMaintenanceMessage(String message) {
        gameListMaintenanceMessage = message;
    }

    /**
     * This setter and the two after it write to PreferenceStore instead of fields. The matching
     * getters read the store on every call and catch ClassCastException.
     */
    public void setNumberOfChat(String number) {
        PreferenceStore.writeString("number_of_chat", number);
    }

    public void setCurrentChatUserId(String userId) {
        PreferenceStore.writeString("current_chat_user_id", userId);
    }

    public void setUploadContact(String contact) {
        PreferenceStore.writeString("upload_contact", contact);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getChatServerUrl() {
        return chatServerUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public boolean isGameListMaintenance() {
        return gameListMaintenance;
    }

    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public String getGameListMaintenanceMessage() {
        return gameListMaintenanceMessage;
    }

    public boolean isFriendsLoaded() {
        return friendsLoaded;
    }

    public List<String> getPendingIds() {
        return pendingIds;
    }

    /**
     * Returns "0" only when reading the stored value throws ClassCastException, which is logged.
     * Otherwise it returns whatever PreferenceStore.getString gives for "number_of_chat".
     */
    public String getNumberOfChat() {
        String string = "0";
        try {
            string = PreferenceStore.getString("number_of_chat");
        } catch (ClassCastException e) {
            SdkLogger.getInstance().error("ModelMoboChat", "getNumberOfChat fail!");
        }
        return string;
    }

    /**
     * Same pattern as getNumberOfChat, with "" as the value returned on ClassCastException.
     */
    public String getCurrentChatUserId() {
        String string = "";
        try {
            string = PreferenceStore.getString("current_chat_user_id");
        } catch (ClassCastException e) {
            SdkLogger.getInstance().error("ModelMoboChat", "getCurrentChatUserId fail!");
        }
        return string;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public CurrentChatRoom getSupportUser() {
        return supportUser;
    }

    public String getUploadContact() {
        String string = "";
        try {
            string = PreferenceStore.getString("upload_contact");
        } catch (ClassCastException e) {
            SdkLogger.getInstance().error("ModelMoboChat", "getUploadContact fail!");
        }
        return string;
    }

    /**
     * Returns true only when the stored int is exactly 1. Any other number, or a
     * ClassCastException from the store, gives false; for example, a stored 0 or 2 both yield
     * false.
     */
    public boolean isFullListFriend() {
        boolean b = true;
        try {
            if (PreferenceStore.getInt("is_full_list_friend") != 1) {
                b = false;
            }
        } catch (ClassCastException e) {
            b = false;
        }
        return b;
    }

    public void setSmartfoxHost(String smartfoxHost) {
        this.smartfoxHost = smartfoxHost;
    }

    public String getSmartfoxHost() {
        return smartfoxHost;
    }

    public void setSmartfoxPort(String smartfoxPort) {
        this.smartfoxPort = smartfoxPort;
    }

    public String getSmartfoxPort() {
        return smartfoxPort;
    }

    public void setMoboServiceId(String moboServiceId) {
        this.moboServiceId = moboServiceId;
    }

    public String getMoboServiceId() {
        return moboServiceId;
    }

    public void setFriendChanged(int friendChanged) {
        this.friendChanged = friendChanged;
    }

    /**
     * Set when the server reports that the account logged in on another device. Chat stays
     * disabled until the Me button's notice clears the flag with setForceLogout(false).
     */
    public void setForceLogout(boolean forceLogout) {
        this.forceLogout = forceLogout;
    }

    /**
     * Returns forceLogout, which is set separately from chatEnabled, so the two can disagree.
     */
    public boolean isChatDisabled() {
        return forceLogout;
    }

    /**
     * SmartFox login state of the chat connection.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Last sender seen in each open group room, keyed by room id.
     */
    public void setRoomSessionMap(HashMap<String, String> roomSessionMap) {
        this.roomSessionMap = roomSessionMap;
    }

    public HashMap<String, String> getRoomSessionMap() {
        return roomSessionMap;
    }

    /**
     * Chat connection state that MoboSDK resets on logout; setNeedLogin(true) also on pause.
     */
    public void setJoinedRoom(boolean joinedRoom) {
        this.joinedRoom = joinedRoom;
    }

    public void setJoinedZone(boolean joinedZone) {
        this.joinedZone = joinedZone;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }
}
