/*
 * Shows a chat settings panel over the SDK screen, with a connection-status banner and actions to
 * close, go back, add a friend from the current conversation or delete its messages. The
 * constructor marks settings as shown, inflates the layout and sizes the layer. It then shows a
 * waiting dialog while an AsyncTask posts bindViews to the UI thread. The banner views are static
 * fields set by bindViews, so updateConnectionState works only after some instance has bound its
 * views. Back and add-friend clear the shown flag that the constructor and refreshOnShow set.
 * Add-friend and delete act only when the device has a connection and the Smartfox service is
 * connected.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerMenuChatSetting extends LayerBase implements View.OnClickListener {

    private static String TAG = "LayerMenuChatSetting";
    private static String countSuffix = " (1)";
    private ImageView logoView;
    private LinearLayout closeButton, backButton;
    private TextView titleView;
    private RelativeLayout deleteLayout, dashLine, addFriendLayout;
    private int orientation;
    /**
     * Id of the other member of the current group, taken from the group id. It stays empty until
     * bindViews runs, and serves as the fallback when no stored conversation exists.
     */
    public String otherUserId = "";
    /**
     * Static, so the banner follows the views of whichever instance last ran bindViews; null until
     * then.
     */
    private static RelativeLayout connectionLayout;
    private static TextView connectionStatus;

    /**
     * The shown flag is set before any view work; the waiting dialog opened here is hidden in
     * loadChatMembers' onPostExecute.
     */
    public LayerMenuChatSetting(Context context) {
        super(context);
        Log.d("NEW", "LayerMenuChatSetting");

        ChatSessionManager.getInstance().setChatSettingsShown(true);
        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_setting"), null);
        addView(parentView);
        initLayoutChat(parentView);
        initOrientation();

        AppUtils.showWaitingDialog();
        loadChatMembers();
    }

    /**
     * State codes: 0 lost, 1 reconnected, 2 reconnecting and 3 connected; 3 hides the banner, and
     * any other value leaves it unchanged. Nothing happens when no user is logged in. The change
     * is posted to the activity's UI thread, so the caller's thread does not matter.
     */
    public static void updateConnectionState(final int state) {
        if (UserSession.getInstance().isLoggedIn()) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 0: // CONNECT LOST
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
                            break;
                        case 1: // RECONNECT SUCCESS
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
                            break;
                        case 2: // RECONNECTING
                            connectionLayout.setVisibility(View.VISIBLE);
                            connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
                            break;
                        case 3: // CONNECTED
                            connectionLayout.setVisibility(View.GONE);
                            break;
                    }
                }
            });
        }
    }


    private void initLayoutChat(View view) {
        AppUtils.applyFontToViews(view);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        // Layer is 90% of the screen and centred: on a 1080x1920 display this gives 972x1728 at x
        // = 540 - 486 = 54 and y = 960 - 864 = 96, a 5% margin on each side.
        int Lwidth = (int) (displaymetrics.widthPixels * 0.90);
        int Lheight = (int) (displaymetrics.heightPixels * 0.90);
        int Lx = (displaymetrics.widthPixels / 2) - (Lwidth / 2);
        int Ly = (displaymetrics.heightPixels / 2) - (Lheight / 2);
        AppGuiManager.getInstance().resizeLayer(Lx, Ly, Lwidth, Lheight);
    }

    private void initOrientation() {
        // Stored orientation comes from ChatUtils; if the keyboard is flagged visible the emoticon
        // panel is hidden.
        orientation = ChatUtils.getOrientation();
        if (ChatUtils.keyboardVisible) AppGuiManager.getInstance().hideEmoticons();
    }

    /**
     * Reads the current state from ChatSettings and maps it to the same codes as
     * updateConnectionState. Any exception is swallowed, so a failure leaves the banner as it was.
     */
    private void refreshConnectionStatus() {
        try {
            int state = ChatSettings.getInstance().getConnectionState();
            switch (state) {
                case 0: // CONNECT LOST
                    updateConnectionState(0);
                    break;
                case 1: // RECONNECT SUCCESS
                    updateConnectionState(1);
                    // bindViews runs on the UI thread, so state 3 is posted with a two second
                    // delay; the "reconnected" text shows and is then hidden by state 3.
                    connectionLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectionState(3);
                        }
                    }, 2000);
                    break;
                case 2: // RECONNECTING
                    updateConnectionState(2);
                    break;
                case 3: // CONNECTED
                    updateConnectionState(3);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * doInBackground does no work of its own; it only posts bindViews to the UI thread before
     * returning. onPostExecute then hides the waiting dialog on the UI thread.
     */
    private void loadChatMembers() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                AppUtils.hideWatingDialog();
                // Text is the members label followed by countSuffix, for example "<label> (1)".
                StringBuilder sb = new StringBuilder();
                sb.append(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_members")));
                sb.append(countSuffix);
                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... params) {
                MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindViews();
                    }
                });
                return null;
            }
        }.execute();
    }

    /**
     * Must run on the UI thread. Header views are looked up in parentView, the others through this
     * layer, whose search also covers parentView as a child. The views are wired first so that
     * refreshConnectionStatus finds the static banner fields set.
     */
    private void bindViews() {
        closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
        backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
        titleView = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
        deleteLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_setting_rl_delete"));
        addFriendLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_setting_rl_add_friend"));
        connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
        connectionStatus = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));

        logoView = (ImageView) findViewById(ResourceHelper.getIdId("img_logo"));
        dashLine = (RelativeLayout) findViewById(ResourceHelper.getIdId("re_dash_line"));

        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        addFriendLayout.setOnClickListener(this);
        titleView.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting")));
        refreshConnectionStatus();
        // Partner id is computed last, from the group that ChatSessionManager holds at bind time.
        otherUserId = extractPartnerId(ChatSessionManager.getInstance().getGroupId());
    }

    /**
     * Confirmation dialog: cancel only dismisses it. OK deletes the group's messages from the
     * local database and the in-memory cache. It resets the stored conversation to the "no
     * message" text with isRead 0, then asks the server to delete the conversation, ignoring
     * success and failure.
     */
    private void showDeleteMessagesDialog() {
        AppGuiManager.getInstance().ShowActionDiaLog(
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")),
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_content")),
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")),
                MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_ok")), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppGuiManager.dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChatDbHelper.deleteGroupMessages(ChatSessionManager.getInstance().getGroupId());
                        ChatDatabase.getInstance().removeChatMessagesByGroupId(ChatSessionManager.getInstance().getGroupId());
                        // getGroup returns null for a conversation that is not stored (not in the
                        // recent list); the server delete is still sent.
                        ChatConversation cc = ChatDatabase.getInstance().getGroup(ChatSessionManager.getInstance().getGroupId());
                        if (cc != null) {
                            cc.setLastMessage(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_no_message_title")));
                            cc.setIsRead(0);
                            ChatDatabase.getInstance().putGroup(cc);
                        }
                        ChatApi.getInstance().deleteConversation(ChatSessionManager.getInstance().getGroupId(), new ResultListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                            }

                            @Override
                            public void onFail(String err) {
                            }
                        });
                    } catch (Exception e) {
                        // A local failure is only logged; the server request is skipped if the
                        // error came before it.
                        Log.e(TAG, "DB error: " + e.getMessage());
                    }
                    // Dismissing and showing loading view 1 happen even when the deletion threw.
                    AppGuiManager.dialog.dismiss();
                    AppGuiManager.getInstance().showLoadingView(1);
                }
            }
        );
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeButton) {
            closeButtonPressed();
        } else if (v == backButton) {
            // Back clears the shown flag and returns to the chat footer without closing the layer.
            ChatSessionManager.getInstance().setChatSettingsShown(false);
            AppGuiManager.getInstance().showChatFooter();
        } else if (v == addFriendLayout) {
            // Without a network connection and a connected Smartfox service the click is ignored,
            // with no message.
            if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                // find user from conversation

                ChatConversation cc = ChatDatabase.getInstance().getGroup(ChatSessionManager.getInstance().getGroupId());

                // A group with no stored conversation takes the partner from the group id.
                ChatSessionManager.getInstance().setSelectedUserId(cc != null ? cc.getUserId() : otherUserId);
                // The selection is handed to LayerMenuChatComposeMessage through static fields, and preselectMode
                // makes the next chat view start in add-friend mode.
                LayerMenuChatComposeMessage.selectedIds = ChatSessionManager.getInstance().getSelectedUsers();
                LayerMenuChatComposeMessage.preselectMode = true;

                ChatSessionManager.getInstance().setChatSettingsShown(false);
                AppGuiManager.getInstance().showChatHeader();
            }
        } else if (v == deleteLayout) {
            // Same connection check as add-friend; the dialog opens only when both are up.
            if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                showDeleteMessagesDialog();
            }
        }
    }

    // The group id is made of user ids joined by '_'; returns the last id that is not the current user's
    private String extractPartnerId(String groupId) {
        // Example: group "12_34" with current user "34" gives "12"; "12_34_56" with user "12"
        // gives "56". A group made only of the user's own id gives "".
        String userId = UserSession.getInstance().getUserId();
        String result = "";
        if (groupId == null || groupId.isEmpty()) {
            return result;
        }

        String [] arr = groupId.split("_");
        for (String s : arr) {
            // Each non-matching part overwrites result, so the last one wins.
            if (!userId.equals(s)) result = s;
        }

        return result;
    }

    /**
     * Used when the layer is shown again. The state is applied directly, so state 1 keeps the
     * "reconnected" text with no delayed hide as in refreshConnectionStatus. The shown flag is set
     * again and the partner id recomputed, since the current group may have changed.
     */
    public void refreshOnShow() {
        int state = ChatSettings.getInstance().getConnectionState();
        updateConnectionState(state);
        ChatSessionManager.getInstance().setChatSettingsShown(true);
        otherUserId = extractPartnerId(ChatSessionManager.getInstance().getGroupId());
    }
}
