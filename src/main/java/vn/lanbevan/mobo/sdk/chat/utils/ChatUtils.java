/*
 * Static helpers for the chat screens. They read the location, format dates and times, and control
 * the soft keyboard and the emoticon panel. They also build media URLs, launch the configured app
 * or fall back to a browser, and convert between chat items and cached database rows. checkIsGroup
 * returns a group's type from ChatDatabase when the cached room belongs to the current session;
 * otherwise it calls fetchGroupInfo, which decrypts the server reply into the shared static
 * groupInfo, and checkIsGroup then copies that into the database. The keyboard methods share one
 * static InputMethodManager, filled lazily except that canAcceptText replaces it on every call.
 * Most methods reach the activity through MoboSDK, so that activity must be set first.
 */
package vn.lanbevan.mobo.sdk.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.ChatListener;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonData;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class ChatUtils {
    private static InputMethodManager inputMethodManager;
    private static ChatUtils instance;

    private static String TAG = "ChatUtils";
    private static String moboPackageName = "vn.me.mobo";
    /**
     * Set true when setupChatInput shows the emoticon panel and false when it hides it or a layer
     * closes; the next setupChatInput call takes the opposite action.
     */
    public static boolean keyboardVisible = false;

    /**
     * The constructor appends the app's mdk_app_name string to this prefix, so the full value
     * exists only on a constructed instance.
     */
    public String chatActionName = "vn.lanbevan.mobo.sdk.chat.chataction";

    /**
     * Patterns use the default locale and time zone: formatDate gives day/month/four-digit year,
     * and formatTime gives 24-hour text such as 07:05 or 19:05.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Holds the group parsed by the most recent successful fetchGroupInfo; checkIsGroup reads it
     * inside the fetch callback.
     */
    private static GroupInfo groupInfo = null;

    public ChatUtils() {
        // Reads a string resource through MoboSDK's activity, so that activity must already be
        // set.
        String appName = MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("mdk_app_name"));
        chatActionName += appName;
    }

    /**
     * Returns the longitude from the first enabled provider that has a cached last-known fix, as a
     * decimal string, without requesting a new fix. Returns null when no provider has a fix or a
     * lookup throws, for example SecurityException without location permission.
     */
    public static String getLongitude(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);

            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);

                if (l != null) {
                    return Double.toString(l.getLongitude());
                }
            }

            return null;
        } catch (Exception ex) {
            SdkLogger.getInstance().error(TAG, "getLongitude Error: " + ex.getMessage());
        }

        return null;
    }

    public static String formatTime(long timeInLong) {
        return timeFormat.format(new Date(timeInLong));
    }

    /**
     * Same scan as getLongitude, but returns the latitude; each call scans the providers on its
     * own.
     */
    public static String getLatitude(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);

                if (l != null) {
                    return Double.toString(l.getLatitude());
                }
            }

            return null;
        } catch (Exception ex) {
            SdkLogger.getInstance().error(TAG, "getLatitude Error: " + ex.getMessage());
        }
        return null;
    }

    public static String formatDate(long timeInLong) {
        return dateFormat.format(new Date(timeInLong));
    }

    /**
     * Creates the shared manager from the SDK activity on first use; the hide targets the window
     * that the given field is attached to.
     */
    public static void hideSoftInput(EditText editText) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Asks ChatApi for one group. A reply with code "1" carries data that is RC4-decrypted with
     * the chat session key and parsed into the static groupInfo before callback.onSuccess(true).
     * Any other code, a transport failure, or an exception while parsing or decrypting is passed
     * to callback.onFail with a message.
     */
    private static void fetchGroupInfo(String groupId, ResultListener<Boolean> callback) {
        try {
            ChatApi.getInstance().getGroupInfo(groupId, new ResultListener<String>() {
                @Override
                public void onSuccess(String message) {
                    try {
                        Message msgResult = Message.GSON.fromJson(message, Message.class);
                        if ("1".equals(msgResult.getCode())) {
                            String data = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResult.getData().toString());
                            groupInfo = Message.GSON.fromJson(data, GroupInfo.class);
                            callback.onSuccess(true);
                        } else {
                            callback.onFail("getGroupInfo code: " + msgResult.getCode());
                        }
                    } catch (Exception e) {
                        SdkLogger.getInstance().error(TAG, "getGroupInfo Error: " + e.getMessage());
                        callback.onFail(e.getMessage());
                    }
                }

                @Override
                public void onFail(String errMessage) {
                    SdkLogger.getInstance().error(TAG, "getGroupInfo onFail: " + errMessage);
                    callback.onFail(errMessage);
                }
            });
        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "getGroupInfo Error: " + e.getMessage());
            callback.onFail(e.getMessage());
        }
    }

    /**
     * Toggles rather than shows, so calling this while the keyboard is up hides it; the field then
     * requests focus either way.
     */
    public static void toggleSoftInput(EditText editText) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        inputMethodManager.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        editText.requestFocus();
    }

    /**
     * A package counts as installed when getPackageInfo finds it; only NameNotFoundException gives
     * false.
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each call flips the emoticon panel. It clears focus, prepares the emoticons and hides the
     * soft keyboard if an input method is taking text. It then shows the panel when
     * keyboardVisible is false, or hides it when true. It also replaces AppGuiManager's chat
     * listener, so only the most recently set-up field receives emoticon events.
     */
    public static void setupChatInput(final EditText input) {
        input.clearFocus();
        AppGuiManager.getInstance().initEmoticons();
        if (canAcceptText()) {
            ChatUtils.hideSoftInput(input);
        }

        if (!keyboardVisible) {
            AppGuiManager.getInstance().showEmoticons();
            keyboardVisible = true;
        } else {
            AppGuiManager.getInstance().hideEmoticons();
            keyboardVisible = false;
        }

        AppGuiManager.getInstance().setChatListener(new ChatListener() {
            @Override
            public void onClose() {
                // The close action reaches the field as one Delete key-down, which removes one
                // character before the cursor just as backspace does.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                input.dispatchKeyEvent(event);
            }

            @Override
            public void onResult(String emoticon, int id) {
                // The emoticon text is inserted at the selection start, so any selected text stays
                // in place rather than being replaced.
                input.getText().insert(input.getSelectionStart(), emoticon);
                EmoticonData.applyEmoticonsToEditText(MoboSDK.getInstance().getActivity(), input, 20);
            }
        });
    }

    /**
     * Multiplies by the screen density and truncates: at density 1.5, 3 dp gives 4.5, which
     * returns 4.
     */
    public static int dpToPx(int dp) {
        float density = MoboSDK.getInstance().getActivity().getResources().getDisplayMetrics().density;
        return (int)((float)dp * density);
    }

    /**
     * Accepts an optional leading locale minus sign, then digits and at most one locale decimal
     * separator; null or empty gives false. With '.' as the separator, "-1.5" passes and "1.2.3"
     * fails at the second dot. A lone "-" passes, since nothing follows it.
     */
    public static boolean isNumeric(String str) {
        if(str == null || str.isEmpty()) {
            return false;
        }

        DecimalFormatSymbols currentLocaleSymbols = DecimalFormatSymbols.getInstance();
        char localeMinusSign = currentLocaleSymbols.getMinusSign();

        if(!Character.isDigit((char)str.charAt(0)) && str.charAt(0) != localeMinusSign) {
            return false;
        }
        else {
            boolean haveDot = false;
            char localeDecimalSeparator = currentLocaleSymbols.getDecimalSeparator();

            char[] decSeparators = str.substring(1).toCharArray();
            int arr = decSeparators.length;

            for(int i = 0; i < arr; ++i) {
                char c = decSeparators[i];
                if(!Character.isDigit(c)) {
                    if(c == localeDecimalSeparator && !haveDot) {
                        haveDot = true;
                    } else {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Reads only the local room cache; returns 0 for a null or empty id, an unknown room, or a
     * database error.
     */
    public static int getLocalGroupType(String groupId) {
        try {
            if (groupId != null && !groupId.isEmpty()) {
                vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo group = ChatDatabase.getInstance().getRoom(groupId);
                if (group != null) {
                    return group.getGroupType();
                }
            }
        } catch (Exception ex) {
            SdkLogger.getInstance().error(TAG, "Check is group from db error: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * A URL that contains "http" anywhere is kept as is; anything else, such as "img/a.png", is
     * prefixed with the media URL by plain string concatenation. Null or empty gives "".
     */
    public static String toAbsoluteUrl(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (!imageUrl.contains("http")) {
                imageUrl = ChatSettings.getInstance().getMediaUrl() + imageUrl;
            }
            return imageUrl;
        }
        return "";
    }

    /**
     * Makes the URL absolute as toAbsoluteUrl does, then applies the thumbnail prefix to the last
     * path segment.
     */
    public static String toAbsoluteThumbnailUrl(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (!imageUrl.contains("http")) {
                imageUrl = ChatSettings.getInstance().getMediaUrl() + imageUrl;
            }

            return toThumbnailUrl(imageUrl);
        }
        return "";
    }

    /**
     * Only a JSON object passes; an array such as "[1,2]" or malformed text makes JSONObject
     * throw, giving false.
     */
    public static boolean isValidJson(String json) {
        try {
            new JSONObject(json);
        } catch(JSONException ex) {
            return false;
        }

        return true;
    }

    /**
     * Inserts "t1_" after the last slash, so "a/b.jpg" becomes "a/t1_b.jpg". With no slash,
     * lastIndexOf gives -1 and the prefix goes at index 0, so "b.jpg" becomes "t1_b.jpg". Null
     * gives "".
     */
    public static String toThumbnailUrl(String imageUrl) {
        if (imageUrl != null) {
            StringBuilder sb = new StringBuilder(imageUrl);
            int pos =  imageUrl.lastIndexOf("/");
            sb.insert(pos + 1, "t1_");

            return sb.toString();
        }
        return "";
    }

    /**
     * If the package named by ChatSettings is installed, launches it with a "data" extra. The
     * extra is a query string carrying the access token, type, code (sent as id) and moboId.
     * Otherwise opens the configured server URL in a browser when it is non-empty. Any exception
     * is logged and not passed on, so the caller gets no result either way.
     */
    public static void openApp(String code, String type, String moboId) {
        try {
            if (isPackageInstalled(ChatSettings.getInstance().getPackageName(), MoboSDK.getInstance().getActivity())) {
                Intent LaunchIntent = MoboSDK.getInstance().getActivity().getPackageManager().getLaunchIntentForPackage(ChatSettings.getInstance().getPackageName());
                LaunchIntent.putExtra("data", ChatSettings.getInstance().getPackageName() + "://?device_token=" + UserSession.getInstance().getAccessToken()
                        + "&type=" + type
                        + "&id=" + code
                        + "&moboid=" + moboId);

                MoboSDK.getInstance().getActivity().startActivity(LaunchIntent);
            } else {
                String url = ChatSettings.getInstance().getServerUrl();
                if (url != null && !url.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    MoboSDK.getInstance().getActivity().startActivity(browserIntent);
                }
            }
        } catch (Exception ex) {
            SdkLogger.getInstance().error(TAG, "Open app error: " + ex.getMessage());
        }
    }

    /**
     * Returns 1 for portrait and 0 for every other orientation, landscape included.
     */
    public static int getOrientation() {
        return MoboSDK.getInstance().getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                1 : 0;

    }

    /**
     * A cached room is used only if it was saved under the current chat session id; otherwise the
     * group is fetched, stored in ChatDatabase with the current time and session id, and its type
     * returned. The callback therefore runs synchronously on a cache hit and later, from the fetch
     * callback, on a miss.
     */
    public static void checkIsGroup(final String groupId, final ResultListener<Integer> callback) {
        try {
            vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo group = ChatDatabase.getInstance().getRoom(groupId);
            if (group == null || !ChatSessionManager.getInstance().getSessionId().equals(group.getSessionId())) {
                fetchGroupInfo(groupId, new ResultListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (result && groupInfo != null) {
                            // isGroup and roomType are parsed directly, while an empty isPage or
                            // totalMembers falls back to 0.
                            vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo group = new vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo(
                                    System.currentTimeMillis(),
                                    groupInfo.getId(),
                                    groupInfo.getName(),
                                    groupInfo.getAvatar(),
                                    Integer.parseInt(groupInfo.getIsGroup()),
                                    Integer.parseInt(groupInfo.getRoomType()),
                                    TextUtils.isEmpty(groupInfo.getIsPage()) ? 0 : Integer.parseInt(groupInfo.getIsPage()),
                                    TextUtils.isEmpty(groupInfo.getTotalMembers()) ? 0 : Integer.valueOf(groupInfo.getTotalMembers()),
                                    ChatSessionManager.getInstance().getSessionId());

                            ChatDatabase.getInstance().putRoom(group);
                            callback.onSuccess(group.getGroupType());
                        }
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        SdkLogger.getInstance().error(TAG, "getGroupInfo onFail: " + errorMessage);
                        callback.onFail(errorMessage);
                    }
                });
            } else {
                callback.onSuccess(group.getGroupType());
            }
        } catch (Exception ex) {
            SdkLogger.getInstance().error(TAG, "checkIsGroup Error: " + ex.toString());
        }
    }

    /**
     * Hides through the current AppGuiManager layer's window when there is one, else through the
     * activity's decor view; the given activity only creates the shared manager when none is
     * cached yet.
     */
    public static void hideKeyboard(Activity activity) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        View layer = AppGuiManager.getInstance().getCurrentLayer();
        inputMethodManager.hideSoftInputFromWindow(layer != null ? layer.getWindowToken()
                : activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Orders the two ids numerically so both users derive the same id: owner "42" with friend "7"
     * gives "7_42", as does the reverse. A non-numeric id or a value outside int range is logged
     * and returns "".
     */
    public static String generateGroupId(String ownerId, String friendId) {
        String groupId = "";
        try {
            groupId = (Integer.parseInt(ownerId) < Integer.parseInt(friendId))?
                    (ownerId + "_" + friendId) : (friendId + "_" + ownerId);
        } catch (Exception ex) {
            SdkLogger.getInstance().error(TAG, "Gen group id error: " + ex.getMessage());
        }
        return groupId;
    }

    /**
     * Creates the shared instance on first call, which runs the constructor and so needs the SDK
     * activity.
     */
    public static ChatUtils getInstance() {
        if (instance == null) {
            instance = new ChatUtils();
        }
        return instance;
    }

    /**
     * A closed layer takes its emoticon panel with it, so the next chat input starts closed.
     */
    public static void onLayerClosed() {
        keyboardVisible = false;
    }

    public static boolean canAcceptText() {
        // Replaces the shared manager on every call with one taken from the SDK activity.
        inputMethodManager = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputMethodManager.isAcceptingText();
    }

    /**
     * Works like openApp but launches without extra data; it has the same browser fallback and
     * error logging.
     */
    public static void openDefaultApp() {
        try {
            String moboPackage = ChatSettings.getInstance().getPackageName();
            if (isPackageInstalled(moboPackage, MoboSDK.getInstance().getActivity())) {
                Intent LaunchIntent = MoboSDK.getInstance().getActivity().getPackageManager().getLaunchIntentForPackage(moboPackage);
                MoboSDK.getInstance().getActivity().startActivity(LaunchIntent);
            } else {
                String url = ChatSettings.getInstance().getServerUrl();
                if (url != null && !url.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    MoboSDK.getInstance().getActivity() .startActivity(browserIntent);
                }
            }
        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "Open app error: " + e.getMessage());
        }
    }

    /**
     * Sets each listed screen-shown flag in ChatSessionManager back to false.
     */
    public static void clearShownScreens() {
        ChatSessionManager.getInstance().setNoticeViewShown(false);
        ChatSessionManager.getInstance().setChatPopupShown(false);
        ChatSessionManager.getInstance().setAddFriendShown(false);
        ChatSessionManager.getInstance().setFriendViewShown(false);
        ChatSessionManager.getInstance().setAdminNoticesShown(false);
        ChatSessionManager.getInstance().setAssistantShown(false);
        ChatSessionManager.getInstance().setChatRoomShown(false);
        ChatSessionManager.getInstance().setGroupSettingsShown(false);
        ChatSessionManager.getInstance().setChatSettingsShown(false);
        ChatSessionManager.getInstance().setComposeShown(false);
        ChatSessionManager.getInstance().setAdminWebShown(false);
        ChatSessionManager.getInstance().setGroupPageListShown(false);
        ChatSessionManager.getInstance().setEventViewShown(false);
        ChatSessionManager.getInstance().setGroupMembersShown(false);
    }

    /**
     * Keeps only entries whose isFriend is 1 and turns their numeric fields into strings; the
     * request flag is not set on the results, and an empty list gives an empty list.
     */
    public static List<ChatItem> toChatUsers(List<CachedFriend> cached) {
        List<ChatItem> chatUsers = new ArrayList<ChatItem>();

        for (CachedFriend cf: cached) {
            if (cf.getIsFriend() == 1) {
                ChatItem chatUser = new ChatItem();

                chatUser.setId(String.valueOf(cf.getId()));
                chatUser.setFullName(cf.getName());
                chatUser.setAvatar(cf.getAvatar());
                chatUser.setIsFriend(String.valueOf(cf.getIsFriend()));
                chatUser.setIsOnline(String.valueOf(cf.getIsOnline()));

                chatUsers.add(chatUser);
            }
        }

        return chatUsers;
    }

    /**
     * Parses the id, online, friend and request strings as numbers and stamps each row with the
     * current session id. Each row is written to ChatDatabase as soon as it is built, so a parse
     * failure partway through throws after earlier rows are already stored.
     */
    public static List<CachedFriend> toDbEntities(List<ChatItem> users) {
        List<CachedFriend> cachedFriends = new ArrayList<CachedFriend>();

        for (ChatItem user: users) {
            CachedFriend friend = new CachedFriend(Long.valueOf(user.getId()),
                    user.getFullName(),
                    user.getAvatar(),
                    Integer.valueOf(user.getIsOnline()),
                    Integer.valueOf(user.getIsFriend()),
                    Integer.valueOf(user.getIsRequest()),
                    ChatSessionManager.getInstance().getSessionId()
            );

            cachedFriends.add(friend);

            ChatDatabase.getInstance().addUser(friend);
        }

        return cachedFriends;
    }
}
