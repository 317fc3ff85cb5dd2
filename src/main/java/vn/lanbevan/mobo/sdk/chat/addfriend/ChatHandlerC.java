/*
 * Shows a chat list layer for the conversation whose group id is "1". It loads messages from the
 * local ChatDatabase, fetches more from ChatApi on pull-to-refresh, and lets the user select and
 * delete messages on the server and in the database. The message lists, adapter and several views
 * live in static fields, so the static entry points (mHandler, refreshMessages, prependMessage,
 * updateConnectionStatus) act on whichever instance was built last. The constructor sets session
 * flags, inflates and binds views, then queues handler message 1 to fill the list. The delete
 * button enters delete mode, item clicks fill selectedMessages, and the back-deleting button
 * leaves it; the FriendRequestAdapter static selection flags follow that mode.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.FriendRequestAdapter;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.PullListView;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class ChatHandlerC extends LayerBase implements View.OnClickListener, PullListView.OnRefreshListener {
    private LinearLayout closeButton;
    private LinearLayout backButton, deleteButtonLayout, backDeletingLayout;
    private TextView titleText;
    private LinearLayout deleteSingleSubLayout, deleteAllLayout, deleteAllSubLayout, deleteSingleLayout;
    /**
     * Static, like the other view fields below, so the static update methods can reach the views
     * of the last constructed instance; they stay null until a constructor has run bindViews.
     */
    private static FrameLayout deleteConfirmLayout;
    private static PullListView messageListView;
    private boolean isDeleteMode;
    private TextView deleteSingleSubText;
    private Activity mActivity;
    private static RelativeLayout connectionLayout;
    private static TextView connectionStatusText;
    /**
     * chatMessages backs the adapter and is replaced with a fresh list on each load;
     * selectedMessages holds the rows picked in delete mode and is what gets deleted on
     * confirmation.
     */
    private static List<MoboMessage> chatMessages, selectedMessages;
    private static FriendRequestAdapter chatAdapter;
    /**
     * Time of the last entry in chatMessages after a load or refresh, parsed from its string time;
     * onRefresh sends it to getSystemMessages.
     */
    private static long lastMessageTime;
    private static String TAG = "LayerMenuChatAdminMobo";
    /**
     * Created in initState; used for the delayed pull-to-refresh fetch and the delayed hiding of
     * the "connected" banner.
     */
    private static Handler refreshHandler;

    /**
     * Message what 1 rebuilds the list from the database: it purges other groups' messages, makes
     * a new list and adapter, keeps only group "1" rows in stored order, and records
     * lastMessageTime. Other what values are consumed with no effect.
     */
    public static Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // Get current messages
                        ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();
                        // Rows are filtered by group below, so rows from other groups that
                        // getMembers returns are only logged.
                        List<MoboMessage> offlineMessages = ChatDatabase.getInstance().getMembers();
                        chatMessages = new ArrayList<>();
                        // A new adapter is set on each load, so any earlier adapter and list are
                        // dropped rather than updated.
                        chatAdapter = new FriendRequestAdapter(MoboSDK.getInstance().getActivity(), chatMessages);
                        messageListView.setAdapter(chatAdapter);
                        if (offlineMessages != null && !offlineMessages.isEmpty()) {
                            for (MoboMessage m : offlineMessages) {
                                if ("1".equals(m.getGroupId())) {
                                    chatMessages.add(m);
                                }
                                Log.d(TAG, "Mobo message: " + m.toString());
                            }
                            chatAdapter.notifyDataSetChanged();

                            // Assign the last message time
                            if (chatMessages != null && chatMessages.size() > 0) {
                                // Takes the last element's time: with rows timed "100" and "250"
                                // in that order, lastMessageTime becomes 250. A non-numeric time
                                // throws and lands in the catch below.
                                lastMessageTime = Long.valueOf(chatMessages.get(chatMessages.size() - 1).getTime());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + e.getMessage());
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Order matters: initState must run before setListeners, which reads mActivity and, through
     * refreshConnectionState, refreshHandler; bindViews must run before the handler message, which
     * uses messageListView.
     */
    public ChatHandlerC(Context context) {
        super(context);
        // Marks the assistant screen as shown and records "1" as the last message id in the shared
        // session.
        ChatSessionManager.getInstance().setAssistantShown(true);
        ChatSessionManager.getInstance().setLastMessageId("1");
        Log.d("NEW", "LayerMenuChatAssistantMobo");
        parentView = LayoutInflater.from(
                context).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_assistant_mobo"), null);
        addView(parentView);
        initState();
        bindViews();
        setListeners();
        // The list fill is queued rather than run inline, so it happens on a later pass of
        // mHandler's looper, after the constructor finishes.
        Message message = new Message();
        message.what = 1;
        mHandler.sendMessage(message);
        setItemClickListener();
        resizeToScreen(parentView);
    }

    /**
     * Joins the cid of each message into one comma-separated string for the delete call. Example:
     * cids "a" and "b" give "a,b," and the trailing comma is cut, giving "a,b". A null or empty
     * list returns "" and skips the substring.
     */
    private String joinMessageIds(List<MoboMessage> messages) {
        String ids = "";
        if (messages != null && !messages.isEmpty()) {
            List<String> messageIds = new ArrayList<>();
            for (MoboMessage m : messages) {
                messageIds.add(m.getCid());
            }
            for (String id : messageIds) {
                ids += id + ",";
            }
            ids = ids.substring(0, ids.length() - 1);
        }
        return ids;
    }

    /**
     * Toggles between the delete-all and delete-selected footers: true shows delete-all and hides
     * delete-selected, false does the reverse.
     */
    private void showDeleteAllButton(boolean show) {
        if (show) {
            deleteAllLayout.setVisibility(View.VISIBLE);
            deleteSingleLayout.setVisibility(View.GONE);
        } else {
            deleteAllLayout.setVisibility(View.GONE);
            deleteSingleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so other classes can redraw the list from any thread; the work is posted to the SDK
     * activity's UI thread. Nothing happens if no list has been loaded yet.
     */
    public static void refreshMessages(final boolean clear) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatMessages != null) {
                    // clear empties the shared list and hides the delete confirmation bar;
                    // otherwise only the adapter is told to redraw.
                    if (clear) {
                        chatMessages.clear();
                        chatAdapter.notifyDataSetChanged();
                        deleteConfirmLayout.setVisibility(View.GONE);
                    } else {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Inserts a message at index 0 on the UI thread and redraws. It reads chatMessages and
     * chatAdapter without a null check, so a list must have been loaded first.
     */
    public static void prependMessage(final MoboMessage message) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessages.add(0, message);
                chatAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps a status code to the connection banner: 0 lost, 1 connected, 2 connecting, each showing
     * the banner with the matching string, and 3 hides it. Any other value changes nothing, and
     * nothing runs unless the user session is active.
     */
    public static void updateConnectionStatus(final int status) {
        if (UserSession.getInstance().isActive()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case 0:
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
                            break;
                        case 1:
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
                            break;
                        case 2:
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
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
     * Handler Button Cancel Event
     */
    private void getButtonBackDeleteProcess() {
        // Leaves delete mode: shows the delete button again, hides the back-deleting button and
        // confirmation bar, clears all four adapter selection flags and isDeleteMode, then redraws
        // so rows drop their selection UI.
        if (!deleteButtonLayout.isShown()) {
            deleteButtonLayout.setVisibility(View.VISIBLE);
        }
        backDeletingLayout.setVisibility(View.GONE);
        deleteConfirmLayout.setVisibility(View.GONE);
        FriendRequestAdapter.requestSelectionMode = false;
        FriendRequestAdapter.okRequestSelectionMode = false;
        FriendRequestAdapter.otherSelectionMode = false;
        FriendRequestAdapter.okSelectionMode = false;
        isDeleteMode = false;
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Handler Button Back Event
     */
    private void getButtonBackProcess() {
        // Clears the assistant-shown flag and the adapter selection flags before asking
        // AppGuiManager for loading view 1.
        ChatSessionManager.getInstance().setAssistantShown(false);
        FriendRequestAdapter.requestSelectionMode = false;
        FriendRequestAdapter.okRequestSelectionMode = false;
        FriendRequestAdapter.otherSelectionMode = false;
        FriendRequestAdapter.okSelectionMode = false;
        AppGuiManager.getInstance().showLoadingView(1);
    }

    /**
     * Handle Button Delete All Event
     */
    private void getButtonDeleteAllProcess() {
        // Deletes the whole group "1" conversation on the server; only a response code "1" changes
        // local state.
        try {
            ChatApi.getInstance().deleteConversation("1", new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    Log.e(TAG, "deleteAllSystemMessages onFail");
                }

                @Override
                public void onSuccess(String data) {
                    // The response is parsed as a generic Message to read its code; onFail only
                    // logs.
                    vn.lanbevan.sdk.lib.Message lastMessageResponse = vn.lanbevan.sdk.lib.Message.GSON
                            .fromJson(data, vn.lanbevan.sdk.lib.Message.class);
                    if ("1".equals(lastMessageResponse.getCode())) {
                        // On success the group's rows are removed from the database, admin "1" is
                        // stored with isRead 0, and the on-screen list is emptied with the
                        // confirmation bar hidden.
                        ChatDatabase.getInstance().removeMembersByGroupId("1");
                        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
                        admin.setIsRead(0);
                        ChatDatabase.getInstance().putAdmin(admin);
                        chatMessages.clear();
                        chatAdapter.notifyDataSetChanged();
                        deleteConfirmLayout.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "deleteAllSystemMessages Error: " + e.getMessage());
        }
    }

    /**
     * Handle Button Delete Event
     */
    private void getButtonDeleteProcess() {
        // Enters delete mode only when there is at least one message; with an empty list the click
        // does nothing.
        if (chatMessages != null && !chatMessages.isEmpty()) {
            if (!backDeletingLayout.isShown()) {
                backDeletingLayout.setVisibility(View.VISIBLE);
            }
            deleteButtonLayout.setVisibility(View.GONE);
            deleteConfirmLayout.setVisibility(View.VISIBLE);

            // Change all selection modes
            FriendRequestAdapter.requestSelectionMode = true;
            FriendRequestAdapter.okRequestSelectionMode = true;
            FriendRequestAdapter.otherSelectionMode = true;
            FriendRequestAdapter.okSelectionMode = true;
            isDeleteMode = true;
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Confirm and delete the selected messages
     */
    private void getButtonDeleteSingleProcess() {

        // Shows a cancel/OK dialog; cancel only dismisses it, and OK sends the selected messages'
        // cids to deleteSystemMessages.
        AppGuiManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")),
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_admin_mobo_delete_confirm_message")),
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")),
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_ok")),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppGuiManager.dialog.dismiss();
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Built once before the request, so the same id string is later split to
                        // remove the matching database rows.
                        final String groupIds = joinMessageIds(selectedMessages);
                        try {
                            ChatApi.getInstance().deleteSystemMessages(groupIds, new ResultListener<String>() {
                                @Override
                                public void onFail(String error) {

                                }

                                @Override
                                public void onSuccess(String data) {
                                    vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.GSON
                                            .fromJson(data, vn.lanbevan.sdk.lib.Message.class);
                                    // Only code "1" applies the deletion: dismiss the dialog,
                                    // remove the rows by cid from the database, and remove the
                                    // selected objects from the list using their equals.
                                    if ("1".equals(message.getCode())) {
                                        AppGuiManager.dialog.dismiss();
                                        // Splits the joined string back into single cids: "a,b"
                                        // gives ["a", "b"].
                                        List<String> groupIdsDeleted = Arrays.asList(groupIds.split(","));
                                        ChatDatabase.getInstance().removeMembers(groupIdsDeleted);
                                        chatMessages.removeAll(selectedMessages);
                                        selectedMessages.clear();

                                        // When no messages remain, admin "1" is stored with isRead
                                        // 0; otherwise group "1" gets its last message set from
                                        // the message now at index 0.
                                        if (chatMessages != null && chatMessages.size() == 0) {
                                            MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
                                            admin.setIsRead(0);
                                            ChatDatabase.getInstance().putAdmin(admin);
                                        } else {
                                            ChatDatabase.getInstance().getGroup("1")
                                                    .setLastMessage(chatMessages.get(0).getMessage());
                                        }

                                        // Resets the footer label to the plain OK string, dropping
                                        // the "(n)" count since the selection is now empty.
                                        deleteSingleSubText.setText(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_ok")));
                                        // The confirmation bar hides only when the list became
                                        // empty; with rows left the user stays in delete mode.
                                        if (chatMessages == null || chatMessages.size() == 0) {
                                            deleteConfirmLayout.setVisibility(View.GONE);
                                        }
                                        chatAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            SdkLogger.getInstance().error(TAG, "deleteSystemMessages Error: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Resize layer to fit screen
     */
    private void resizeToScreen(View view) {
        // Applies the SDK font, then sizes the layer to 90% of each screen dimension, centred.
        // Example: 1080x1920 gives width 972 and height 1728, left 540 - 486 = 54 and top 960 -
        // 864 = 96.
        AppUtils.applyFontToViews(view);
        DisplayMetrics windowManager = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(windowManager);
        int width = (int) (windowManager.widthPixels * 0.9);
        int height = (int) (windowManager.heightPixels * 0.9);
        int left = windowManager.widthPixels / 2 - width / 2;
        int top = windowManager.heightPixels / 2 - height / 2;
        AppGuiManager.getInstance().resizeLayer(left, top, width, height);
    }

    /**
     * Replaces the shared selectedMessages list, so each new instance starts with no selection.
     */
    private void initState() {
        mActivity = MoboSDK.getInstance().getActivity();
        selectedMessages = new ArrayList<>();
        isDeleteMode = false;
        refreshHandler = new Handler();
    }

    /**
     * Looks up every header, footer and list view by resource name, which requires the layout
     * inflated in the constructor to be in place.
     */
    private void bindViews() {
        closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
        backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
        deleteButtonLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_delete"));
        backDeletingLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back_deleting"));
        titleText = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
        deleteSingleSubLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_ll_delete_single_sub"));
        deleteSingleLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_ll_delete_single"));
        deleteAllLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_ll_delete_all"));
        deleteAllSubLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_ll_delete_all_sub"));
        deleteConfirmLayout = (FrameLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_fl_delete_confirming"));
        messageListView = (PullListView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_lv_notice"));
        deleteSingleSubText = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_tv_delete_single_sub"));
        // These two use the layer's own findViewById, which also searches the added parentView.
        connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
        connectionStatusText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
    }

    /**
     * Routes all header and footer clicks to onClick, enables pull-to-refresh with this as
     * listener, sets the title and shows the delete button.
     */
    private void setListeners() {
        backButton.setOnClickListener(this);
        deleteButtonLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        backDeletingLayout.setOnClickListener(this);
        deleteSingleSubLayout.setOnClickListener(this);
        deleteAllLayout.setOnClickListener(this);
        deleteSingleSubLayout.setOnClickListener(this);
        deleteAllSubLayout.setOnClickListener(this);
        messageListView.setPullListViewListener(this);
        messageListView.setPullRefreshEnable(true);
        titleText.setText(mActivity.getResources().getString(ResourceHelper.getStringId("menu_chat_assistant_mobo_title")));
        deleteButtonLayout.setVisibility(View.VISIBLE); // First get into, we show delete button
        // Shows the banner for the current connection state as soon as the layer opens.
        refreshConnectionState();
    }

    /**
     * Turns the stored connection state into a banner update. State 1 shows "connected" and posts
     * a hide (status 3) 2000 ms later; states 0 and 2 leave their banner up. Exceptions are
     * swallowed.
     */
    private void refreshConnectionState() {
        try {
            switch (ChatSettings.getInstance().getConnectionState()) {
                case 0:
                    updateConnectionStatus(0);
                    break;
                case 1:
                    updateConnectionStatus(1);
                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionStatus(3);
                        }
                    }, 2000); // Hide after 2 seconds
                    break;
                case 2:
                    updateConnectionStatus(2);
                    break;
                case 3:
                    updateConnectionStatus(3);
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Stops the pull-to-refresh animation and stamps the header with the current time formatted by
     * ChatUtils.
     */
    private void finishRefresh() {
        messageListView.stopRefresh();
        messageListView.setRefreshTime(ChatUtils.formatTime(System.currentTimeMillis()));
    }

    /**
     * Row clicks do nothing unless the device has a network connection and the Smartfox service is
     * connected.
     */
    private void setItemClickListener() {
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    // Shifts the list position down by one before indexing chatMessages, so
                    // position 1 maps to index 0; position 0 and positions past the end are
                    // ignored.
                    position = position - 1;
                    if (position >= 0 && position < chatMessages.size()) {
                        MoboMessage adminMessage = chatMessages.get(position);
                        // In delete mode a click toggles the row. It adds the message and checks
                        // it if it is not yet selected (matched by equals), otherwise removes and
                        // unchecks it.
                        if (isDeleteMode) {
                            if (selectedMessages.size() == 0) {
                                selectedMessages.add(adminMessage);
                                adminMessage.setChecked(true);
                            } else {
                                boolean contain = false;
                                for (MoboMessage selectedSystemNotice : selectedMessages) {
                                    if (adminMessage.equals(selectedSystemNotice)) {
                                        contain = true;
                                    }
                                }
                                if (contain) {
                                    selectedMessages.remove(adminMessage);
                                    adminMessage.setChecked(false);
                                } else {
                                    selectedMessages.add(adminMessage);
                                    adminMessage.setChecked(true);
                                }
                            }
                            chatAdapter.notifyDataSetChanged();
                            String okString = mActivity.getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_ok"));
                            // With a selection the footer shows delete-selected labelled with the
                            // count, e.g. OK(3) for three rows; with none it switches back to
                            // delete-all and the plain label.
                            if (selectedMessages.size() > 0) {
                                showDeleteAllButton(false);
                                deleteSingleSubText.setText(String.format("%s(%d)", okString, selectedMessages.size()));
                            } else {
                                showDeleteAllButton(true);
                                deleteSingleSubText.setText(okString);
                            }
                        } else {
                            // Outside delete mode, rows whose activity type is "1", "2" or "4" do
                            // nothing; any other type, including null, opens the default app
                            // through ChatUtils.
                            if (!"1".equals(adminMessage.getActivityType()) && !"2".equals(adminMessage.getActivityType()) && !"4".equals(adminMessage.getActivityType())) {
                                ChatUtils.openDefaultApp();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Rapid repeat clicks are dropped. Back and close always act; the delete, delete-selected,
        // delete-all and back-deleting buttons act only with a network and a Smartfox connection.
        if (!AppUtils.isDoubleClick()) {
            if (v == backButton) {
                getButtonBackProcess();
            } else if (v == closeButton) {
                // Closing also clears the assistant-shown flag and all shared adapter selection
                // flags, so a later screen does not start in selection mode.
                closeButtonPressed();
                ChatSessionManager.getInstance().setAssistantShown(false);
                FriendRequestAdapter.requestSelectionMode = false;
                FriendRequestAdapter.okRequestSelectionMode = false;
                FriendRequestAdapter.otherSelectionMode = false;
                FriendRequestAdapter.okSelectionMode = false;
            } else if (v == deleteButtonLayout) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteProcess();
                }
            } else if (v == backDeletingLayout) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonBackDeleteProcess();
                }
            } else if (v == deleteSingleSubLayout) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteSingleProcess();
                }
            } else if (v == deleteAllLayout) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteAllProcess();
                }
            } else if (v == deleteAllSubLayout) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    getButtonDeleteAllProcess();
                }
            }
        }
    }

    // Refresh and load more
    @Override
    public void onRefresh() {
        // Refresh
        refreshHandler.postDelayed(new Runnable() {
            // The fetch runs 2000 ms after the pull. The refresh indicator is stopped first, so it
            // is already down whether or not the request succeeds.
            @SuppressLint("NewApi")
            @Override
            public void run() {
                finishRefresh();
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    try {
                        // Requests group "1" messages using lastMessageTime; a failure just stops
                        // the refresh again.
                        ChatApi.getInstance().getSystemMessages(lastMessageTime, "1", new ResultListener<String>() {
                            @Override
                            public void onFail(String error) {
                                finishRefresh();
                            }

                            @Override
                            public void onSuccess(String data) {
                                try {
                                    ModelGameMessage gameMessage = vn.lanbevan.sdk.lib.Message.GSON.fromJson(data, ModelGameMessage.class);
                                    if ("1".equals(gameMessage.getCode())) {
                                        // The data field is RC4-decrypted with the chat session
                                        // key and parsed as a JSON list of SystemMessageSender
                                        // entries.
                                        String decodedData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), gameMessage.getData());
                                        Type listType = new TypeToken<List<SystemMessageSender>>() {}.getType();
                                        List<SystemMessageSender> systemMessageSenders = vn.lanbevan.sdk.lib.Message.GSON.fromJson(decodedData, listType);
                                        if (systemMessageSenders != null && !systemMessageSenders.isEmpty()) {
                                            for (SystemMessageSender sender : systemMessageSenders) {
                                                // Each sender's content is itself JSON for a
                                                // ChatPayload; its message text is URL-decoded as
                                                // UTF-8 before being stored.
                                                ChatPayload chatPayload = vn.lanbevan.sdk.lib.Message.GSON.fromJson(sender.getContent(), ChatPayload.class);
                                                MoboMessage adminMessage = new MoboMessage(
                                                        chatPayload.getTime(),
                                                        sender.getUserId(),
                                                        sender.getFullname(),
                                                        sender.getAvatar(),
                                                        chatPayload.getRoomId(),
                                                        URLDecoder.decode(chatPayload.getMessage(), "UTF-8"),
                                                        sender.getTime(),
                                                        chatPayload.getChatId(),
                                                        chatPayload.getActivityType(),
                                                        1);
                                                // Every fetched message is written to the database,
                                                // but it is added to the list only if no equal
                                                // message is already there, so refetching the same
                                                // message shows no duplicate.
                                                ChatDatabase.getInstance().putMember(adminMessage);
                                                if (!chatMessages.contains(adminMessage)) {
                                                    chatMessages.add(adminMessage);
                                                }
                                            }
                                            // Takes the new last element's time as the next
                                            // refresh point; an empty or null result skips this,
                                            // leaving lastMessageTime as it was.
                                            lastMessageTime = Long.valueOf(chatMessages.get(chatMessages.size() - 1).getTime());
                                            chatAdapter.notifyDataSetChanged();
                                            finishRefresh();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parse or decode errors are logged, and the messages already
                                    // processed stay in the list and the database.
                                    Log.e(TAG, "getSystemConversations Error: " + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {}
                }
            }
        }, 2000);
    }

    // Reload
    public void reload() {
        // Change all selection modes
        getButtonBackDeleteProcess();
        // Unlike the constructor path, the banner is set straight from the state, so state 1 shows
        // "connected" without the delayed hide.
        updateConnectionStatus(ChatSettings.getInstance().getConnectionState());
        ChatSessionManager.getInstance().setAssistantShown(true);
        ChatSessionManager.getInstance().setLastMessageId("1");
        try {
            // Rebuilds the list the same way as handler message 1 but synchronously on the calling
            // thread; lastMessageTime keeps its earlier value here.
            ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();
            List<MoboMessage> offlineMessages = ChatDatabase.getInstance().getMembers();
            chatMessages = new ArrayList<>();
            chatAdapter = new FriendRequestAdapter(MoboSDK.getInstance().getActivity(), chatMessages);
            messageListView.setAdapter(chatAdapter);
            if (offlineMessages != null && !offlineMessages.isEmpty()) {
                for (MoboMessage m : offlineMessages) {
                    if ("1".equals(m.getGroupId())) {
                        chatMessages.add(m);
                    }
                    Log.d(TAG, "Mobo message: " + m.toString());
                }
                chatAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + e.getMessage());
        }
    }
}
