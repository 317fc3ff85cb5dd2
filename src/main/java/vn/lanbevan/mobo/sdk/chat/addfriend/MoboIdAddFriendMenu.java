/*
 * Provides the ID search panel of the add-friend popup: the user types an ID, the server returns
 * that user's profile, and the panel shows the name, avatar and friend status with actions to
 * invite or open a one-to-one chat. The search button is enabled only for input of at least 9
 * characters. A click checks the network and chat server connection, shows a waiting dialog and
 * runs the search 1.5 s later. The response is decrypted with the chat session key, cached in
 * ChatDatabase, and its id is kept in selectedUserId for the invite and chat actions. The input
 * field and selected id are static and are shared with the static hideKeyboard.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class MoboIdAddFriendMenu extends RelativeLayout implements View.OnClickListener {
    private final String TAG = "MoboIDAddFriend";
    private static Logger logger = new Logger(AppUtils.getSdkVersion());

    // 1: is Friend
    private final int STATUS_FRIEND = 1;

    // Can invite
    private final int STATUS_INVITE = 2;

    // Request Sent
    private final int STATUS_REQUEST_SENT = 3;

    private RelativeLayout chatActionLayout;
    private LinearLayout avatarCheckLayout;
    private FrameLayout requestLayout;
    /**
     * Static so hideKeyboard can reach it without an instance; each new panel overwrites it.
     */
    private static EditText searchInput;
    private Button searchButton;
    private ViewCircleImageView avatarView;
    private ImageView inviteIcon;
    private ImageView requestSentIcon;
    private ImageView friendIcon;
    private TextView nameText;
    private LinearLayout searchContentLayout;
    private LinearLayout noMoboIdLayout;

    /**
     * Id of the user found by the last successful search. It stays empty until a search succeeds,
     * and while empty, openChat does nothing.
     */
    private static String selectedUserId = "";
    /**
     * Holds the result of the last double-click check made in onClick.
     */
    private boolean isLoading = false;
    /**
     * Points the logger at the configured log domain and sets the search-shown flag that
     * ChatFriendView's back button reads. It then inflates the layout with this panel as parent
     * before finding the views and wiring the listeners.
     */
    public MoboIdAddFriendMenu(Context context) {
        super(context);
        logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());
        // Set flag Session active
        ChatSessionManager.getInstance().setMoboIdSearchShown(true);
        LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("sdk_mobo_menu_chat_friends_moboid"), this);
        initViews();
        setupListeners();
    }

    /**
     * Sends the invite and only logs the outcome; sendInvite has already switched the UI to the
     * sent state before this call. Exceptions thrown while starting the request are logged as
     * well.
     */
    private void inviteFriend(String userId) {
        try {
            ChatApi.getInstance().friendInvite(userId, new ResultListener<String>() {

                @Override
                public void onSuccess(String result) {
                    SdkLogger.getInstance().debug(TAG, "Inviting friend is successful");
                }

                @Override
                public void onFail(String result) {
                    SdkLogger.getInstance().error(TAG, "inviteFriend onFail: " + result);

                }
            });

        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "inviteFriend Error: " + e.getMessage());
        }
    }

    /**
     * Opens a one-to-one chat with the given user; a null or empty id, as before any search, does
     * nothing.
     */
    private void openChat(String userId) {
        if (userId != null && !userId.isEmpty()) {
            List<String> list = new ArrayList<String>();
            list.add(userId);
            // The group id is derived through ChatUtils from the current user's id and the target
            // id.
            String groupId = ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), list.get(0));

            // The target id is stored before the branch; in the existing-group branch it is then
            // replaced with the room's name.
            ChatSessionManager.getInstance().setUserId(userId);

            // With no stored group, the chat server is asked to create one. Otherwise the session
            // is pointed at the stored room, the search flag is cleared and the chat footer is
            // shown.
            if (ChatDatabase.getInstance().getGroup(groupId) == null) {
                //Create group to send message
                Log.d(TAG, "Go into chat 1-1 : create group in case not exist in recent get from DB");
                SmartfoxService.createGroup(list);
            } else {
                //In this case only go into room chat
                Log.d(TAG, "Go into chat 1-1 : create group in case exist in recent get from DB");
                GroupInfo roomInfo = ChatDatabase.getInstance().getRoom(groupId);
                ChatSessionManager.getInstance().setGroupId(groupId);
                ChatSessionManager.getInstance().setUserId(roomInfo.getName());
                ChatSessionManager.getInstance().setAvatar(roomInfo.getAvatar());
                ChatBroadcaster.chatType = 0;
                ChatSessionManager.getInstance().setMoboIdSearchShown(false);

                AppGuiManager.getInstance().showChatFooter();
            }
        }
    }

    /**
     * Updates the UI before the request is made: the sent icon appears, the avatar is dimmed to
     * alpha 127, and the request area is disabled so it cannot be tapped again.
     */
    private void sendInvite(String userId) {
        requestSentIcon.setVisibility(VISIBLE);
        inviteIcon.setVisibility(GONE);
        friendIcon.setVisibility(GONE);
        avatarCheckLayout.setVisibility(VISIBLE);
        avatarView.setAlpha(127);
        requestLayout.setEnabled(false);
        inviteFriend(userId);
    }

    /**
     * Looks up the trimmed input text on the server. On code 1 the data field is RC4-decrypted
     * with the session key and parsed as a ChatItem. On code 2 the no-such-ID layout is shown; for
     * other codes only the waiting dialog is hidden.
     */
    private void getFriendSearch() {
        try {
            final String userName = searchInput.getText().toString().trim();
            ChatApi.getInstance().getGeneralInfo(userName, new ResultListener<String>() {

                @Override
                public void onSuccess(String resultGetGeneralInfo) {

                    // Hides the dialog shown by the search click, whatever the response code.
                    AppUtils.hideWatingDialog();
                    Message msg = Message.GSON.fromJson(resultGetGeneralInfo, Message.class);

                    if ("1".equals(msg.getCode())) {
                        showSearchResult();
                        try {
                            String strGeneralInfo = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msg.getData().toString());
                            final ChatItem info = Message.GSON.fromJson(strGeneralInfo, ChatItem.class);
                            if (info != null) {
                                nameText.setText(info.getFullName());
                                avatarView.setImageUrl(ChatUtils.toAbsoluteThumbnailUrl(info.getAvatar()));
                                // Kept for the invite and chat clicks that follow.
                                selectedUserId = info.getId();
                                inviteIcon.setVisibility(VISIBLE);
                                // The id and the flags are parsed as numbers. A non-numeric value
                                // throws, the inner catch logs it, and the status icons are left
                                // unchanged even though the name and avatar are already filled.
                                CachedFriend cachedFriend = new CachedFriend(Long.valueOf(info.getId()), info.getFullName(), info.getAvatar()
                                        , Integer.valueOf(info.getIsOnline()), Integer.valueOf(info.getIsFriend()), Integer.valueOf(info.getIsRequest())
                                        , ChatSessionManager.getInstance().getSessionId());
                                ChatDatabase.getInstance().addUser(cachedFriend);

                                // Check Friend Status
                                if ("1".equals(info.getIsFriend()) || userName.equals(UserSession.getInstance().getUserId())) {
                                    // Shown as a friend when the server flag is 1 or when the
                                    // typed text equals the current user's own id, so a user is
                                    // never offered an invite to themselves. A flag of 0 offers
                                    // the invite instead.
                                    setRequestStatus(STATUS_FRIEND);

                                } else if ("0".equals(info.getIsFriend()) || userName.equals(UserSession.getInstance().getUserId())) {
                                    // Can send request
                                    setRequestStatus(STATUS_INVITE);
                                } else if ("-12".equals(msg.getCode())) {
                                    logger.e(TAG, "Cannot find api F_GET_GENERAL_INFO [Code = -12]");
                                    String titleDialogError = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                                    String txtButtonDialogError = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                                    String txtMsgDialogError = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_server_not_found_api"));
                                    AppGuiManager.getInstance().createOkDialog(txtMsgDialogError, titleDialogError, txtButtonDialogError).show();
                                }

                                // Sent request has been made
                                if ("1".equals(info.getIsRequest())) {
                                    // Checked last so a pending request overrides the invite
                                    // state: isFriend 0 with isRequest 1 ends up showing the sent
                                    // icon.
                                    setRequestStatus(STATUS_REQUEST_SENT);

                                }

                            }
                        } catch (
                                Exception e) {
                            Log.e(TAG, "friendSearch Error: " + e.getMessage());
                        }
                    } else if ("2".equals(msg.getCode())) {

                        AppUtils.hideWatingDialog();
                        showNoMoboId();
                    }
                }

                @Override
                public void onFail(String result) {
                    Log.e(TAG, "friendSearch onFail");
                }

            });
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    /**
     * Only the invite state and unknown values enable the request area, and the dimmed-avatar
     * overlay is shown only for a sent request. Any code other than the three constants behaves
     * like STATUS_INVITE.
     */
    private void setRequestStatus(int status) {
        switch (status) {
            case STATUS_FRIEND:
                friendIcon.setVisibility(VISIBLE);
                inviteIcon.setVisibility(GONE);
                requestSentIcon.setVisibility(GONE);
                requestLayout.setEnabled(false);
                avatarCheckLayout.setVisibility(GONE);
                break;
            case STATUS_INVITE:
                friendIcon.setVisibility(GONE);
                inviteIcon.setVisibility(VISIBLE);
                requestSentIcon.setVisibility(GONE);
                requestLayout.setEnabled(true);
                avatarCheckLayout.setVisibility(GONE);
                break;

            case STATUS_REQUEST_SENT:
                friendIcon.setVisibility(GONE);
                inviteIcon.setVisibility(GONE);
                requestSentIcon.setVisibility(VISIBLE);
                requestLayout.setEnabled(false);
                avatarCheckLayout.setVisibility(VISIBLE);
                break;

            default:
                friendIcon.setVisibility(GONE);
                inviteIcon.setVisibility(VISIBLE);
                requestSentIcon.setVisibility(GONE);
                requestLayout.setEnabled(true);
                avatarCheckLayout.setVisibility(GONE);
                break;
        }
    }

    private void initViews() {
        searchInput = (EditText) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_et_search_id"));
        nameText = (TextView) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_tv_name"));
        searchButton = (Button) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_btn_search"));
        avatarView = (ViewCircleImageView) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_iv_avatar"));
        inviteIcon = (ImageView) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_iv_request_invite"));
        requestSentIcon = (ImageView) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_iv_request_sent"));
        friendIcon = (ImageView) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_iv_friend"));
        searchContentLayout = (LinearLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_ll_search_content"));
        noMoboIdLayout = (LinearLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_ll_no_moboid"));
        avatarCheckLayout = (LinearLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_ll_avartar_check"));

        chatActionLayout = (RelativeLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_rl_chat_action"));

        requestLayout = (FrameLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_moboid_fl_request"));
    }

    private void setupListeners() {
        searchButton.setOnClickListener(this);
        chatActionLayout.setOnClickListener(this);
        requestLayout.setOnClickListener(this);
        // The search starts disabled, and the watcher enables it once the text reaches 9
        // characters: 8 digits keep it off and a 9th turns it on. Leading or trailing spaces count
        // here, although the search itself trims them.
        searchButton.setEnabled(false);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && s.length() >= 9) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }
        });
    }

    private void showNoMoboId() {
        noMoboIdLayout.setVisibility(VISIBLE);
        searchContentLayout.setVisibility(GONE);
    }

    private void showSearchResult() {
        noMoboIdLayout.setVisibility(GONE);
        searchContentLayout.setVisibility(VISIBLE);
    }

    /**
     * Static so ChatFriendView's back button can call it. It runs only with an active session, on
     * the UI thread, and only when ChatUtils.canAcceptText() returns true, acting on the static
     * field of the last built panel.
     */
    public static void hideKeyboard() {
        if (UserSession.getInstance().isActive()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ChatUtils.canAcceptText()) {
                        ChatUtils.hideSoftInput(searchInput);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // A click that AppUtils.isDoubleClick reports as a double click is ignored. Every action
        // below also needs network access and a connected chat server; otherwise the click does
        // nothing.
        isLoading = AppUtils.isDoubleClick();

        if (!isLoading) {
            if (v == searchButton) {

                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                    // Check session screen for api call
                    if (SmartfoxService.isConnected()) {
                        AppUtils.showWaitingDialog();
                        ChatUtils.hideSoftInput(searchInput);
                        // The no-argument Handler uses the current thread's looper, which is the
                        // main thread when called from a click. getFriendSearch runs 1500 ms later
                        // and hides the waiting dialog once the server answers.
                        Handler handler = new Handler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                getFriendSearch();
                            }
                        };
                        handler.postDelayed(runnable, 1500);
                    }
                }

            } else if (v == requestLayout) {

                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                    // Check session screen for api call
                    if (SmartfoxService.isConnected()) {
                        // Uses the id from the last search result.
                        sendInvite(selectedUserId);
                    }
                }

            } else if (v == chatActionLayout) {

                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
                    // Check session screen for api call
                    if (SmartfoxService.isConnected()) {
                        openChat(selectedUserId);
                    }
                }

            }
        }
    }

    /**
     * Called when the ID tab is selected again. Emptying the text also makes the watcher disable
     * the search button, since the length drops to 0.
     */
    public void resetSearch() {
        searchContentLayout.setVisibility(GONE);
        noMoboIdLayout.setVisibility(GONE);
        searchInput.setText("");
    }
}
