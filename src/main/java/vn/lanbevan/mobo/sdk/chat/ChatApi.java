/*
 * Builds the SDK's chat, friend, game and event requests and sends them as form-encoded POSTs
 * through one lazily created instance. Each public method packs its arguments and the current
 * user's id into a small JSON payload, encrypts it with RC4 under the session key held in
 * ChatSettings, and passes the form fields to postToUrl through a wrapper that picks the endpoint
 * URL. postToUrl encodes the Bundle, runs a RequestTask on the thread pool and parses the reply as
 * a Message. It then either forwards the reply to the caller's listener or flags a forced logout.
 * cacheSessionKey derives that key from the access token and user id, so it has to run for the
 * current login before any encrypted request is built. getGameList is the one request that
 * Base64-encodes its payload instead of encrypting it.
 */
package vn.lanbevan.mobo.sdk.chat;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.utils.RequestTask;
import vn.lanbevan.mobo.util.AppConfig;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class ChatApi {
    /**
     * Read once, when the class is first initialised, so a later change to the domain
     * configuration does not reach any endpoint below.
     */
    private static final String URL = DomainConfig.getInstance().getMoboApiUrl();
    /**
     * Each endpoint is the base URL with a suffix appended directly, with no separator added here;
     * postToBaseUrl posts to the bare base URL itself.
     */
    private static final String gameUrl = URL + "game";
    private static final String chatUrl = URL + "chat";
    private static final String sdkChatUrl = URL + "sdk/chat";
    private static final String sdkUserUrl = URL + "sdk/user";
    private static final String sdkGameUrl = URL + "sdk/game";
    private static final String friendUrl = URL + "friend";
    private static final String eventUrl = URL + "event";
    /**
     * Built once at class initialisation, so MoboSDK must already hold an activity before
     * getInstance is first called. The RAM figure is the total memory divided by 1024 in integer
     * arithmetic; a reading of 3145728 becomes RAM-3072MB.
     */
    private static final String userAgent = PhoneInformation.getInstance().getUserAgent() + " | RAM-" + AppUtils.getTotalMemory(MoboSDK.getInstance().getActivity()) / 1024 + "MB + OSVersion-" + Build.VERSION.SDK_INT + " + Model-" + Build.MODEL + " + GameVersion-" + AppConfig.getInstance(MoboSDK.getInstance().getActivity()).getAppVersion();

    /**
     * Private so that the holder's single instance is the only one.
     */
    private ChatApi() {
    }

    /**
     * Used for commands that the server accepts on the base URL rather than on a suffixed
     * endpoint.
     */
    private void postToBaseUrl(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(URL, params, listener, flag);
    }

    /**
     * Shared path for every request: the boolean is passed to RequestTask unchanged, and the
     * listener is called at most once, from the reply handling below.
     */
    private void postToUrl(String targetUrl, Bundle params, ResultListener<String> listener, boolean flag) {
        // Fields are joined as key=value& in the Bundle's key-set order, which is unspecified, and
        // the body keeps a trailing ampersand. For example, command F_FRIEND_LIST and token ab c
        // give command=F_FRIEND_LIST&token=ab+c& in some key order.
        String content = "";
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String value = params.getString(key);
            String encodeValue = "";
            try {
                // Builders have already URL-encoded their data field, so that value is
                // percent-encoded a second time here; a %2B produced by the builder is sent as
                // %252B. Both steps are part of the wire format.
                encodeValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, the key would be sent with an empty value.
                e.printStackTrace();
            }
            content += key + "=" + encodeValue + "&";
        }

        // The anonymous listener can only capture effectively final locals, and content is
        // reassigned in the loop, so a fixed copy of the finished body is taken.
        String _content = content;
        // RequestTask receives the target URL, the User-agent name and value, the form body and
        // POST as its string arguments, and it runs on the shared thread pool rather than in
        // serial order.
        new RequestTask(flag, new ResultListener<String>() {
            @Override
            public void onSuccess(String data) {
                // When the reply cannot be turned into a Message, the caller gets onFail with the
                // raw text instead of onSuccess.
                Message msg = Message.fromJson(data, Message.class);
                if (msg != null) {
                    // Code -7: the session was ended by a login on another device
                    if ("-7".equals(msg.getCode()) && UserSession.getInstance().isLoggedIn()) {
                        // The command is found by searching the encoded body; command values are
                        // letters and underscores, which URLEncoder leaves unchanged. A -7 reply
                        // to the user-info request always forces logout, while other requests
                        // force it only while chat is active. In both branches the caller's
                        // listener gets no callback.
                        if (_content.contains("U_GET_USER_INFO")) {
                            ChatSettings.getInstance().setForceLogout(true);
                            SdkLogger.getInstance().error("ChatAPI", "User logout on another device [Code = -7]");
                        } else {
                            if (ChatSettings.getInstance().isChatActive()) {
                                ChatSettings.getInstance().setForceLogout(true);
                                SdkLogger.getInstance().error("ChatAPI", "User logout on another device [Code = -7]");
                            }
                        }
                    } else {
                        // Reached for any parsed reply whose code is not -7, and also for a -7
                        // reply when no user is logged in.
                        listener.onSuccess(data);
                    }
                } else {
                    listener.onFail("Wrong format json: " + data);
                }
            }

            @Override
            public void onFail(String msgError) {
                // Transport failures reported by RequestTask are passed straight to the caller.
                listener.onFail(msgError);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{targetUrl, "User-agent", userAgent, content, "POST"});
    }

    /**
     * Every endpoint wrapper only fixes the target URL. The choice of wrapper in each public
     * method decides which server path handles its command.
     */
    private void postGame(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(gameUrl, params, listener, flag);
    }

    private void postChat(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(chatUrl, params, listener, flag);
    }

    private void postSdkChat(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(sdkChatUrl, params, listener, flag);
    }

    private void postSdkUser(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(sdkUserUrl, params, listener, flag);
    }

    private void postSdkGame(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(sdkGameUrl, params, listener, flag);
    }

    private void postFriend(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(friendUrl, params, listener, flag);
    }

    private void postEvent(Bundle params, ResultListener<String> listener, boolean flag) {
        postToUrl(eventUrl, params, listener, flag);
    }

    /**
     * Holder idiom: the JVM creates the instance when ChatApiHolder is first loaded, which happens
     * on the first call here and without explicit locking.
     */
    public static ChatApi getInstance() {
        return ChatApiHolder.instance;
    }

    /**
     * Sends G_GAME_LIST_SDK to the game endpoint with a Base64 payload, so unlike the other
     * requests it does not depend on the session key from cacheSessionKey.
     */
    public void getGameList(int page, int os, String resolution, ResultListener<String> listener) {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> gameList");
        Bundle params = new Bundle();
        final String command = "G_GAME_LIST_SDK";
        params.putString("command", command);

        // A blank app name is replaced by the literal empty, so the app field is never an empty
        // string.
        String app = (TextUtils.isEmpty(AppConfig.getInstance(MoboSDK.getInstance().getActivity()).getAppName())) ? "empty" : AppConfig.getInstance(MoboSDK.getInstance().getActivity()).getAppName();
        final String channelId = RequestInfo.getInstance().getChannel();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"page\":%1$s,\"platform\":%2$s,\"resolution\":\"%3$s\",\"channel_id\":\"%4$s\",\"app\":\"%5$s\"}";

        // Values are inserted without JSON escaping, so string arguments must not contain double
        // quotes or backslashes. For example, page 1, os 2, resolution 720x1280, channel c1 and
        // app Foo give
        // {"page":1,"platform":2,"resolution":"720x1280","channel_id":"c1","app":"Foo"}.
        data = String.format(data, page, os, resolution, channelId, app);
        // NO_WRAP keeps the encoded payload on one line with no line breaks inside the form value.
        String base64Data = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);

        params.putString("data", base64Data);
        params.putString("token", newTokenWithHmac);

        postGame(params, listener, true);
    }

    /**
     * Every encrypted request follows this shape: format the JSON, RC4-encrypt it under the
     * ChatSettings session key, URL-encode it, then post it with the access token. The checked
     * exceptions from encoding and JSON building are why these methods declare throws Exception.
     */
    public void getFriendList(int page, int limit, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getFriendList");
        Bundle params = new Bundle();
        final String command = "F_FRIEND_LIST";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        // page and limit go in as bare JSON numbers, for example {"id":"42","page":1,"limit":20}.
        String format = "{\"id\":\"%1$s\",\"page\":%2$s,\"limit\":%3$s}";
        String data = String.format(format, id, page, limit);
        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");

        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        // Posted to the sdk/user endpoint, not to the friend endpoint used by getFriendIdList.
        postSdkUser(params, listener, false);
    }

    /**
     * Sends SUGGEST_FRIEND to the sdk/game endpoint with version 2.
     */
    public void getFriendSuggest(int page, String info, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> friendSuggest");
        Bundle params = new Bundle();
        final String command = "SUGGEST_FRIEND";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        // JSONObject escapes info, so free text with quotes is allowed here, unlike the
        // String.format builders.
        JSONObject ob = new JSONObject();
        ob.put("info", info);
        ob.put("page", page);

        String data = ob.toString();
        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postSdkGame(params, listener, true);
    }

    /**
     * Sends the language code as a bare number to the base URL, for example {"language":1}.
     */
    public void updateUserInfo(int language, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> updateUserInfo");
        Bundle params = new Bundle();
        final String command = "U_UPDATE_USER_INFO";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"language\":%1$s}";
        data = String.format(data, language);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postToBaseUrl(params, listener, false);
    }

    /**
     * Sends C_GET_SYSTEM_MESSAGES with version 2 to the chat endpoint. time is a long written as a
     * number, while threadId becomes room_id.
     */
    public void getSystemMessages(long time, String threadId, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getSystemMessages");
        Bundle params = new Bundle();
        final String command = "C_GET_SYSTEM_MESSAGES";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\",\"time\":%3$s}";
        data = String.format(data, id, threadId, time);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");

        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postChat(params, listener, false);
    }

    /**
     * Like getSystemMessages but without a room, and the boolean passed to RequestTask is true.
     */
    public void getSupportMessages(long time, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getSupportMessages");
        Bundle params = new Bundle();
        final String command = "C_GET_SUPPORT_MESSAGES";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"time\":%2$s}";
        data = String.format(data, id, time);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");

        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postChat(params, listener, true);
    }

    /**
     * Here time is quoted as a JSON string, for example "time":"1000", unlike the numeric time in
     * the message requests.
     */
    public void getOldConversation(String roomId, long time, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getOldConversation");
        Bundle params = new Bundle();
        final String command = "C_GET_OLD_CONVERSATION";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        // source is fixed to sdk in this payload, as in the room-info, general-info and
        // recent-conversation requests.
        String data = "{\"room_id\":\"%1$s\",\"user_id\":\"%2$s\",\"time\":\"%3$s\",\"source\":\"sdk\"}";
        data = String.format(data, roomId, UserSession.getInstance().getUserId(), time);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postSdkChat(params, listener, false);
    }

    /**
     * page is taken as a String and quoted, so it is sent as "page":"2" rather than as a number.
     */
    public void getGroupMembers(String roomId, String page, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getGroupMembers");
        Bundle params = new Bundle();
        final String command = "C_GET_GROUP_MEMBERS";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"room_id\":\"%1$s\",\"page\":\"%2$s\"}";
        data = String.format(data, roomId, page);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postSdkChat(params, listener, true);
    }

    /**
     * Sends C_GET_ROOM_INFO for one room to the sdk/chat endpoint with version 2.
     */
    public void getGroupInfo(String roomId, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getGroupInfo");
        Bundle params = new Bundle();
        final String command = "C_GET_ROOM_INFO";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\",\"source\":\"sdk\"}";
        data = String.format(data, id, roomId);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postSdkChat(params, listener, false);
    }

    /**
     * Its command string is the one postToUrl looks for when deciding how a -7 reply forces
     * logout, so renaming it changes logout handling.
     */
    public void getUserInfo(ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getUserInfo");
        Bundle params = new Bundle();
        final String command = "U_GET_USER_INFO";
        params.putString("command", command);

        final String userId = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();
        final String deviceToken = PhoneInformation.getInstance().getCustomId();
        String deviceID = PhoneInformation.getInstance().getDeviceId();
        // Fixed values for os, env and app_id; os is written unquoted, env and app_id as strings,
        // and the custom id from PhoneInformation is sent as device_token.
        final int os = 2;
        final String environment = "0";
        final String appId = "1";
        String data = "{\"id\":\"%1$s\",\"os\":%2$s,\"env\":\"%3$s\",\"app_id\":\"%4$s\",\"device_token\":\"%5$s\"}";
        data = String.format(data, userId, os, environment, appId, deviceToken);

        // The plaintext and encrypted payloads are logged only while isBugFlag returns true.
        if (MoboSDK.getInstance().isBugFlag()) {
            SdkLogger.getInstance().debug("DEBUG", "getUserInfo >>> data >>> " + data);
        }

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");

        if (MoboSDK.getInstance().isBugFlag()) {
            SdkLogger.getInstance().debug("DEBUG", "getUserInfo >>> encrypted data >>> " + data);
        }

        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        if (MoboSDK.getInstance().isBugFlag()) {
            SdkLogger.getInstance().debug("DEBUG", "getUserInfo >>> access token >>> " + data);
        }

        // device_id is an extra form field sent outside the encrypted payload.
        params.putString("device_id", deviceID);

        postToBaseUrl(params, listener, false);
    }

    /**
     * Sends C_GET_GROUP_PAGES with only a numeric page to the sdk/chat endpoint.
     */
    public void getGroupPage(int page, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getGroupPage");
        Bundle params = new Bundle();
        final String command = "C_GET_GROUP_PAGES";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"page\":%1$s}";
        data = String.format(data, page);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postSdkChat(params, listener, false);
    }

    /**
     * Sends E_PROCESS_MESSAGE to the event endpoint with version 2.
     */
    public void sendEventMessage(String message, String cid, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> sendEventMessage");
        Bundle params = new Bundle();
        final String command = "E_PROCESS_MESSAGE";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        // The inner object is serialised to text and stored as a string, so content arrives as
        // escaped JSON, for example {"content":"{\"M\":\"hi\",\"R\":\"r1\",\"CID\":\"123\"}"}.
        JSONObject inner = new JSONObject();
        inner.put("M", message);
        inner.put("R", cid);
        // CID is the current time in milliseconds as text, taken fresh on every send.
        inner.put("CID", String.valueOf(System.currentTimeMillis()));
        JSONObject ob = new JSONObject();
        ob.put("content", inner.toString());
        String data = ob.toString();

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        params.putString("token", newTokenWithHmac);

        postEvent(params, listener, true);
    }

    /**
     * Sends F_GET_GENERAL_INFO for the current user and one peer to the base URL.
     */
    public void getGeneralInfo(String peerId, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getGeneralInfo");
        Bundle params = new Bundle();
        final String command = "F_GET_GENERAL_INFO";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"friend_id\":\"%2$s\",\"source\":\"sdk\"}";
        data = String.format(data, id, peerId);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postToBaseUrl(params, listener, false);
    }

    /**
     * Sends C_GET_SYSTEM_CONVERSATIONS with only the user id and version 2 to the chat endpoint.
     */
    public void getSystemConversation(ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getSystemConversation");
        Bundle params = new Bundle();
        final String command = "C_GET_SYSTEM_CONVERSATIONS";
        params.putString("command", command);

        final String userId = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\"}";
        data = String.format(data, userId);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postChat(params, listener, false);
    }

    /**
     * Sends C_GET_RECENT_CONVERSATIONS for one page to the sdk/chat endpoint.
     */
    public void getRecentConversation(int page, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getRecentConversation");
        Bundle params = new Bundle();
        final String command = "C_GET_RECENT_CONVERSATIONS";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"page\":%2$s,\"source\":\"sdk\"}";
        data = String.format(data, UserSession.getInstance().getUserId(), page);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postSdkChat(params, listener, false);
    }

    /**
     * Both coordinates are taken as strings and quoted in the payload, for example
     * "longitude":"105.8".
     */
    public void updateLocation(String longitute, String latitude, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> updateLocation");
        Bundle params = new Bundle();
        final String command = "L_LOCATION_UPDATE";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"longitude\":\"%2$s\",\"latitude\":\"%3$s\"}";
        data = String.format(data, id, longitute, latitude);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postToBaseUrl(params, listener, false);
    }

    /**
     * Sends C_DELETE_MESSAGES_ALL with cid as room_id to the chat endpoint.
     */
    public void deleteConversation(String cid, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> deleteConversation");
        Bundle params = new Bundle();
        final String command = "C_DELETE_MESSAGES_ALL";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"room_id\":\"%2$s\"}";
        data = String.format(data, UserSession.getInstance().getUserId(), cid);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postChat(params, listener, false);
    }

    /**
     * Sends F_GET_FRIEND_ID_LIST to the friend endpoint, the only request that uses it.
     */
    public void getFriendIdList(ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getFriendIDList");
        Bundle params = new Bundle();
        final String command = "F_GET_FRIEND_ID_LIST";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\"}";
        data = String.format(data, id);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postFriend(params, listener, false);
    }

    /**
     * Sends U_COUNTER with type as a bare number and version 2 to the base URL.
     */
    public void userCounter(int type, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> userCounter");
        Bundle params = new Bundle();
        final String command = "U_COUNTER";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"type\":%1$s}";
        data = String.format(data, type);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postToBaseUrl(params, listener, false);
    }

    /**
     * Sends C_GET_INFO_LIST_USER with version 2 to the sdk/chat endpoint.
     */
    public void getListGeneralInfo(String listId, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> getListGeneralInfo");
        Bundle params = new Bundle();
        final String command = "C_GET_INFO_LIST_USER";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        // listId is inserted unquoted, so the caller must pass a JSON value; [1,2] gives
        // {"list_id":[1,2]}.
        String data = "{\"list_id\":%1$s}";
        data = String.format(data, listId);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postSdkChat(params, listener, false);
    }

    /**
     * Sends C_DELETE_SYSTEM_MESSAGES with the user id and cid to the chat endpoint.
     */
    public void deleteSystemMessages(String cid, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> deleteSystemMessages");
        Bundle params = new Bundle();
        final String command = "C_DELETE_SYSTEM_MESSAGES";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"cid\":\"%2$s\"}";
        data = String.format(data, id, cid);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postChat(params, listener, false);

    }

    /**
     * Only cid is sent; the user is identified by the token field.
     */
    public void friendAccept(String cid, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> friendAccept");
        Bundle params = new Bundle();
        final String command = "F_FRIEND_ACCEPT";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"cid\":\"%1$s\"}";
        data = String.format(data, cid);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postToBaseUrl(params, listener, false);
    }

    /**
     * Unlike friendAccept, it also sends the user id, and it does not set a version field.
     */
    public void friendDeny(String cid, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> friendDeny");
        Bundle params = new Bundle();
        final String command = "F_FRIEND_DENY";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"user_id\":\"%1$s\",\"cid\":\"%2$s\"}";
        data = String.format(data, id, cid);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postToBaseUrl(params, listener, false);
    }

    /**
     * Sends UPDATE_CHARACTER_INFO to the sdk/game endpoint with version 2.
     */
    public void uploadGameInfo(String info, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> uploadGameInfo");
        Bundle params = new Bundle();
        final String command = "UPDATE_CHARACTER_INFO";
        params.putString("command", command);

        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        // info is stored as an escaped JSON string, so structured data passed in arrives as text
        // inside the info field.
        JSONObject ob = new JSONObject();
        ob.put("info", info);
        String data = ob.toString();

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);
        params.putString("version", "2");

        postSdkGame(params, listener, true);
    }

    /**
     * The current user goes in as from and friendId as to, posted to the base URL.
     */
    public void friendInvite(String friendId, ResultListener<String> listener) throws Exception {
        SdkLogger.getInstance().debug("ChatAPI", "goto api ~~> friendInvite");
        Bundle params = new Bundle();
        final String command = "F_FRIEND_INVITE";
        params.putString("command", command);

        final String id = UserSession.getInstance().getUserId();
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();

        String data = "{\"from\":\"%1$s\",\"to\":\"%2$s\"}";
        data = String.format(data, id, friendId);

        data = URLEncoder.encode(SecurityUtils.encryptRC4(ChatSettings.getInstance().getSessionKey(), data), "UTF-8");
        params.putString("data", data);
        params.putString("token", newTokenWithHmac);

        postToBaseUrl(params, listener, false);
    }

    /**
     * Stores the key that every encrypted request reads, so it must be called after login has set
     * the token and user id. If they change later, the key stays stale until this runs again.
     */
    public void cacheSessionKey() {
        String newTokenWithHmac = UserSession.getInstance().getAccessToken();
        final String id = UserSession.getInstance().getUserId();

        // Plain concatenation; a null token or id becomes the text null, so a key is still
        // produced.
        String time = newTokenWithHmac + id;
        // For example, token t and id 5 give t5, whose NO_WRAP Base64 form is dDU=, and that
        // string is then hashed with MD5.
        String hashMessage = SecurityUtils.getMD5(Base64.encodeToString(time.getBytes(), Base64.NO_WRAP));
        // Only the first 10 characters of the hash string become the key, so it must have at least
        // 10 characters or substring throws.
        String hashKey = hashMessage.substring(0, 10);

        ChatSettings.getInstance().setSessionKey(hashKey);
    }

    private static class ChatApiHolder {
        /**
         * Built the first time ChatApiHolder is loaded, which happens on the first getInstance
         * call.
         */
        private static final ChatApi instance = new ChatApi();
    }
}
