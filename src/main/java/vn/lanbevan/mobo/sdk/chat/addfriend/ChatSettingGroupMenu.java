/*
 * Builds the group chat settings panel, a layer sized to 90% of the screen, which shows the
 * current group's avatar, an editable name, a member count and a connection status bar, plus
 * actions to add members, delete history, leave the group and rename it. The constructor inflates
 * the layout, binds views, loads the cached room for the group id held by ChatSessionManager, then
 * asks ChatApi for fresh group info, and only then wires listeners and fills the header. Most view
 * and group fields are static, so the static methods loadGroupInfo and showConnectionState update
 * whichever instance bound them last. Actions that touch the server check device connectivity and
 * the Smartfox connection first.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.adapter.MemberAdapter;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * A settings layer for one group conversation that handles every tappable view itself through
 * onClick.
 */
public class ChatSettingGroupMenu extends LayerBase implements View.OnClickListener {

    private static String TAG = "LayerMenuChatSettingGroup";
    private LinearLayout closeButtonLayout;
    private LinearLayout backButtonLayout;
    private RelativeLayout membersLayout;
    private RelativeLayout addFriendLayout;
    private RelativeLayout deleteLayout;
    private RelativeLayout leaveLayout;
    private RelativeLayout deleteNameLayout;
    private static TextView membersText;
    private TextView titleText;
    private EditText nameEdit;
    private ViewCircleImageView avatarImage;
    private Button saveNameButton;
    /**
     * Baseline name captured when the name field is filled, compared against the edited text
     * before a rename is sent.
     */
    private String originalName = "";
    /**
     * Last group info parsed from the server response; static, so it is shared by every instance.
     */
    private static GroupInfo groupInfo = null;
    private static int pendingCount = 0;
    private static MemberAdapter memberAdapter;
    private static List<ChatItem> memberList;
    /**
     * Room record for the current group, first read from the local cache in initData and then
     * replaced when the server answers in loadGroupInfo.
     */
    private static vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo currentGroup;
    /**
     * Member id list handed by reference to ChatAddFriendLayer.presetIds when the add-friend row
     * is tapped; initData replaces it with a fresh empty list.
     */
    public static List<String> memberIds;
    private static RelativeLayout connectionLayout;
    private static TextView connectionStatus;

    public ChatSettingGroupMenu(Context context) {
        super(context);
        Log.d("NEW", "LayerMenuChatSettingGroup");
        // Marked as shown before any view work so the session manager reflects this panel during
        // the rest of setup.
        ChatSessionManager.getInstance().setGroupSettingsShown(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        parentView = inflater.inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_setting_group"), null);
        this.addView(parentView);
        // Order matters: views must be bound before initData starts the request whose callback
        // writes membersText, and setListeners needs memberList and currentGroup from initData.
        resizeToScreen(parentView);
        bindViews();
        initData();
        setListeners();
    }

    /**
     * Returns true when the given value is at least 700, the same number of milliseconds
     * setBoldEdittext waits before its check.
     */
    private Boolean isDelayElapsed(long beforeTime) {
        return beforeTime >= 700L;
    }

    /**
     * Fetches group details and, on response code "1", decrypts the payload with the session key,
     * rebuilds currentGroup, updates the member count label and saves the room to the cache; code
     * "2" shows a not-in-group dialog; any other code does nothing. Parse or decrypt failures are
     * caught and only logged.
     */
    private static void loadGroupInfo(final String groupId, final long currentTime) {
        try {
            ChatApi.getInstance().getGroupInfo(groupId, new ResultListener<String>() {
                @Override
                public void onSuccess(String mRes) {

                    try {
                        Message mGetResultMessage = Message.GSON.fromJson(mRes, Message.class);

                        if ("1".equals(mGetResultMessage.getCode())) {

                            String decryptionGroupInfo = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), mGetResultMessage.getData().toString());

                            groupInfo = Message.GSON.fromJson(decryptionGroupInfo, GroupInfo.class);
                            // Empty isGroup or isPage values default to 0, while roomType and
                            // totalMembers are parsed directly, so a non-numeric value throws and
                            // falls into the catch below without touching the label or cache.
                            currentGroup = new vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo(currentTime,
                                    groupId, groupInfo.getName(), groupInfo.getAvatar(),
                                    TextUtils.isEmpty(groupInfo.getIsGroup()) ? 0 : Integer.valueOf(groupInfo.getIsGroup()),
                                    Integer.parseInt(groupInfo.getRoomType()), TextUtils.isEmpty(groupInfo.getIsPage()) ? 0
                                    : Integer.parseInt(groupInfo.getIsPage()),
                                    Integer.parseInt(groupInfo.getTotalMembers()), ChatSessionManager.getInstance().getSessionId());
                            String memberText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("sdk_mobo_menu_chat_group_setting_group_member"));
                            // The count shown is total minus one, appended straight after the
                            // label text: a total of 5 gives "...(4)".
                            memberText += "(" + String.valueOf(currentGroup.getTotal() - 1) + ")";
                            membersText.setText(memberText);
                            ChatDatabase.getInstance().putRoom(currentGroup);
                        } else if ("2".equals(mGetResultMessage.getCode())) {
                            AppGuiManager.getInstance().showDialogOk(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_setting_user_not_in_group_content")),
                                    MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_title")),
                                    MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_setting_user_not_in_group_button")),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Confirming drops both the cached room and the cached
                                            // conversation for this group before showing loading
                                            // view 1.
                                            AppGuiManager.dialog.dismiss();
                                            ChatDatabase.getInstance().removeRoom(groupId);
                                            ChatDatabase.getInstance().removeGroup(groupId);
                                            AppGuiManager.getInstance().showLoadingView(1);
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getGroupInfo Error: " + e.getMessage());
                    }
                }

                @Override
                public void onFail(String mRes) {
                    Log.e(TAG, "getGroupInfo Error: " + mRes);
                }

            });
        } catch (Exception e) {
            Log.e(TAG, "getGroupInfo Error: " + e.getMessage());
        }
    }

    // state: 0 lost, 1 connected, 2 connecting, 3 hide the status bar
    public static void showConnectionState(final int state) {
        // Does nothing unless a user is logged in; values outside 0 to 3 leave the bar unchanged.
        // Work is posted to the UI thread so background callers can use it, but the static views
        // must already be bound by a constructed instance.
        if (UserSession.getInstance().isLoggedIn()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    switch (state) {
                        case 0:
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
                            break;
                        case 1:
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
                            break;
                        case 2:
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
                            break;
                        case 3:
                            connectionLayout.setVisibility(View.GONE);
                            break;
                    }


                }
            });
        }

    }


    /**
     * Renames the group: onPreExecute runs on the UI thread and updates the cached room first, so
     * the local name changes even if the server call later fails.
     */
    private void updateGroupName(final String groupId, final String groupName, final String groupAvatar) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                if (groupId != null && !groupId.isEmpty()) {
                    vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo group = ChatDatabase.getInstance().getRoom(groupId);
                    if (group != null) {
                        group.setAvatar(groupAvatar);
                        group.setName(groupName);
                        ChatDatabase.getInstance().putRoom(group);
                    }
                }
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // Runs off the UI thread; errors from the Smartfox call are only logged and do
                    // not undo the cached change.
                    SmartfoxService.changeGroupInfo(groupId, groupName);
                } catch (Exception e) {
                    Log.e(TAG, "smartfox service error: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Clearing focus also fires the listener from setNameFocusListener, which hides
                // the save button and clear-name row.
                nameEdit.clearFocus();
                ChatUtils.hideSoftInput(nameEdit);

            }
        }.execute();
    }

    /**
     * Centers a layer at 90% of the display in each direction; for a 1080x1920 screen width is
     * 972, height 1728, left 540-486=54 and top 960-864=96.
     */
    private void resizeToScreen(View v) {
        AppUtils.applyFontToViews(v);
        DisplayMetrics dm = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int newWidth = (int) (dm.widthPixels * 0.9);
        int newHeight = (int) (dm.heightPixels * 0.9);
        int newLeft = dm.widthPixels / 2 - newWidth / 2;
        int newTop = dm.heightPixels / 2 - newHeight / 2;
        AppGuiManager.getInstance().resizeLayer(newLeft, newTop, newWidth, newHeight);
    }

    /**
     * Waits 700 ms on a Handler tied to the calling thread, then re-applies the field's current
     * text through resetEditText and puts the cursor at the end; it must be called from a thread
     * with a Looper, such as the UI thread.
     */
    private void setBoldEdittext(final EditText et) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long presentTime = System.currentTimeMillis();
                if (isDelayElapsed(presentTime)) {
                    resetEditText(et, et.getText().toString());
                    et.setSelection(et.getText().length());
                }
            }
        }, 700);
    }

    /**
     * Resets both lists, reads the cached room synchronously so setListeners can fill the header
     * at once, then starts the asynchronous server refresh stamped with the current time.
     */
    private void initData() {
        memberIds = new ArrayList<String>();
        memberList = new ArrayList<ChatItem>();
        currentGroup = ChatDatabase.getInstance().getRoom(ChatSessionManager.getInstance().getGroupId());
        loadGroupInfo(ChatSessionManager.getInstance().getGroupId(), System.currentTimeMillis());
        // Closes the emoticon panel only while the keyboard flag is set.
        if (ChatUtils.keyboardVisible) AppGuiManager.getInstance().hideEmoticons();
    }

    private void bindViews() {
        closeButtonLayout = (LinearLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
        backButtonLayout = (LinearLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
        membersLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_rl_members"));
        addFriendLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_rl_add_friend"));
        deleteLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_rl_delete"));
        leaveLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_rl_leave"));
        deleteNameLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_rl_delete_name"));
        membersText = (TextView) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_tv_members"));
        titleText = (TextView) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
        nameEdit = (EditText) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_et_name"));
        avatarImage = (ViewCircleImageView) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_iv_avatar"));
        saveNameButton = (Button) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_setting_group_btn_save_name"));
        // Looked up from the layer itself rather than parentView; parentView was already added as
        // a child, so the search still reaches it.
        connectionLayout = (RelativeLayout) this.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_connection_layout"));
        connectionStatus = (TextView) this.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_connection_tv_status"));
    }

    private void setListeners() {
        closeButtonLayout.setOnClickListener(this);
        backButtonLayout.setOnClickListener(this);
        membersLayout.setOnClickListener(this);
        addFriendLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        deleteNameLayout.setOnClickListener(this);
        leaveLayout.setOnClickListener(this);
        saveNameButton.setOnClickListener(this);
        // Keeps the save button enabled only while the name field holds text, so an empty name
        // cannot be submitted.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null || s.toString().isEmpty()) {
                    saveNameButton.setEnabled(false);
                } else {
                    saveNameButton.setEnabled(true);
                }
            }
        });
        // Built on the list created in initData, so initData must run before this.
        memberAdapter = new MemberAdapter(MoboSDK.getInstance().getActivity(), memberList);
        titleText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper
                .getStringId("menu_chat_setting_group")));

        // With no cached room, the avatar and name stay empty and the focus listener is not
        // installed, so the save and clear-name controls never change visibility on focus.
        if (currentGroup != null) {
            String titleName = ChatUtils.toAbsoluteUrl(currentGroup.getAvatar());
            avatarImage.setImageUrl(titleName);
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The field is filled from the session's user id value, and that same value becomes
            // originalName, the baseline for the save check.
            nameEdit.setText(ChatSessionManager.getInstance().getUserId());
            setBoldEdittext(nameEdit);
            originalName = nameEdit.getText().toString();
            setNameFocusListener();
        }

        updateConnectionState();
    }

    /**
     * Maps the stored connection state onto the status bar; any exception is swallowed so a
     * missing view cannot break setup.
     */
    private void updateConnectionState() {
        try {
            switch (ChatSettings.getInstance().getConnectionState()) {
                case 0:
                    showConnectionState(0);
                    break;
                case 1:
                    showConnectionState(1);
                    // A connected state is shown briefly and then hidden after 2000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showConnectionState(3);
                        }
                    }, 2000);
                    break;
                case 2:
                    showConnectionState(2);
                    break;
                case 3:
                    showConnectionState(3);
                    break;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Two-button confirmation: cancel only dismisses; confirm clears local data and then asks the
     * server to delete the conversation.
     */
    private void showDeleteMessagesDialog() {
        AppGuiManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), MoboSDK
                .getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_content")), MoboSDK
                .getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")), MoboSDK
                .getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_ok")),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppGuiManager.dialog.dismiss();

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Local history is removed from the database and the in-memory cache,
                            // then the conversation summary is reset to the no-message text with
                            // read flag 0 and saved back.
                            ChatDbHelper.deleteGroupMessages(ChatSessionManager.getInstance().getGroupId());

                            ChatDatabase.getInstance().removeChatMessagesByGroupId(ChatSessionManager.getInstance().getGroupId());
                            ChatConversation conv = ChatDatabase.getInstance().getGroup(ChatSessionManager.getInstance().getGroupId());
                            conv.setLastMessage(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_no_message_title")));
                            conv.setIsRead(0);
                            ChatDatabase.getInstance().putGroup(conv);

                            // The server result is ignored in both callbacks, so local deletion
                            // stands whether or not the request succeeds.
                            ChatApi.getInstance().deleteConversation(ChatSessionManager.getInstance().getGroupId(), new ResultListener<String>() {
                                @Override
                                public void onSuccess(String res) {

                                }

                                @Override
                                public void onFail(String res) {

                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "DB error: " + e.getMessage());
                        }
                        AppGuiManager.dialog.dismiss();
                        AppGuiManager.getInstance().showLoadingView(1);
                    }
                });
    }

    /**
     * INVISIBLE rather than GONE keeps the space of both controls, so the row layout does not
     * shift as focus changes.
     */
    private void setNameFocusListener() {
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    saveNameButton.setVisibility(View.VISIBLE);
                    deleteNameLayout.setVisibility(View.VISIBLE);
                } else {
                    saveNameButton.setVisibility(View.INVISIBLE);
                    deleteNameLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Static entry point that shows loading view 1 from any thread by posting to the UI thread.
     */
    public static void closeDialogOnUiThread() {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AppGuiManager.getInstance().showLoadingView(1);
            }
        });
    }

    private void showWaitDialog() {
        AppGuiManager.getInstance().showChatFooter();
    }

    private void showLeaveGroupDialog() {
        AppGuiManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), MoboSDK
                .getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_leave_group_content")), MoboSDK
                .getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")), MoboSDK
                .getInstance().getActivity().getResources()
                .getString(ResourceHelper.getStringId("menu_chat_setting_leave_group_ok")),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppGuiManager.dialog.dismiss();

                    }
                }, new View.OnClickListener() {
                    // Connectivity is checked again at confirm time because it may have dropped
                    // while the dialog was open; on failure the dialog closes and the HTTP-failure
                    // view is shown.
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                            SmartfoxService.leaveGroup(ChatSessionManager.getInstance().getGroupId());
                            AppGuiManager.dialog.dismiss();
                            // After a leave request the panel stays marked as shown.
                            ChatSessionManager.getInstance().setGroupSettingsShown(true);
                        } else {
                            AppGuiManager.dialog.dismiss();
                            AppGuiManager.getInstance().showGetHttpFail();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The base layer handles the click first, then the view is matched by identity against the
        // bound controls.
        super.onClick(v);
        if (v == closeButtonLayout) {
            closeButtonPressed();
            // Every action that navigates away clears the shown flag; the close branch does so
            // after the layer closes.
            ChatSessionManager.getInstance().setGroupSettingsShown(false);
        } else if (v == backButtonLayout) {
            if (ChatUtils.canAcceptText()) ChatUtils.hideSoftInput(nameEdit);
            showWaitDialog();
            ChatSessionManager.getInstance().setGroupSettingsShown(false);

            if (ChatUtils.canAcceptText()) ChatUtils.hideSoftInput(nameEdit);

        } else if (v == membersLayout) {
            ChatSessionManager.getInstance().setGroupSettingsShown(false);
            AppGuiManager.getInstance().showChatEmoticon();
        } else if (v == addFriendLayout) {
            if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                ChatSessionManager.getInstance().setGroupSettingsShown(false);
                // Passes the same list object, not a copy, so later changes to memberIds are
                // visible to the add-friend layer.
                ChatAddFriendLayer.presetIds = memberIds;
                AppGuiManager.getInstance().showChatText();
            }
        } else if (v == deleteLayout) {
            // With no connection the tap is ignored silently, with no message.
            if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
                showDeleteMessagesDialog();
        } else if (v == leaveLayout) {
            if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                try {
                    // The leave dialog opens only for a non-empty group id; errors here are only
                    // logged.
                    if (ChatSessionManager.getInstance().getGroupId() != null
                            && !ChatSessionManager.getInstance().getGroupId().isEmpty()) {
                        showLeaveGroupDialog();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Send message leave group error: " + e.getMessage());
                }
            }
        } else if (v == saveNameButton) {
            if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                String newName = nameEdit.getText().toString();
                // Sends only a real change: with originalName "abc", typing "abc" does nothing,
                // while "abd" sends the rename. originalName is not updated afterwards, so saving
                // the same new name again sends it again.
                if (!newName.isEmpty() && !originalName.isEmpty() && !originalName.equals(newName)) {
                    updateGroupName(ChatSessionManager.getInstance().getGroupId(), newName, ChatSessionManager.getInstance().getAvatar());
                    // The session's user id value is overwritten with the new name, matching what
                    // the field was filled from.
                    ChatSessionManager.getInstance().setUserId(nameEdit.getText().toString());
                }
            }
        } else if (v == deleteNameLayout) {
            if (nameEdit.getText().length() > 0) {
                // Clearing the text fires the text watcher, which disables the save button.
                nameEdit.setText("");
            }
        }
    }

    /**
     * Refreshes an existing panel: the status bar and shown flag first, then the member list is
     * emptied before initData replaces it and re-fetches group info.
     */
    public void reloadData() {
        showConnectionState(ChatSettings.getInstance().getConnectionState());
        ChatSessionManager.getInstance().setGroupSettingsShown(true);
        if (memberList != null) memberList.clear();
        initData();
        // The adapter is notified right after the reset, before the asynchronous group info
        // arrives.
        memberAdapter.notifyDataSetChanged();
        if (nameEdit != null) {
            // Refills the name and baseline the same way setListeners does, and installs the focus
            // listener again.
            nameEdit.setText(ChatSessionManager.getInstance().getUserId());
            setBoldEdittext(nameEdit);
            originalName = nameEdit.getText().toString();
            setNameFocusListener();
        }
    }

}
