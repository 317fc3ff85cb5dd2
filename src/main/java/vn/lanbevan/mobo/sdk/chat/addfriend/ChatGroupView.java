/*
 * Shows a chat-style list of event messages for the admin currently selected in
 * ChatSessionManager, lets the user post to that conversation when the admin's reply flag allows
 * it, and shows a connection-status banner. The constructor inflates the layout and flags the view
 * as shown, then wires views, builds data, binds listeners and fetches the message history, in
 * that order. The list view, adapter, message list, conversation id and banner views are static,
 * so the static methods updateConnectionStatus, getListEventMessage and mHandler act on whichever
 * instance was built or refreshed last. A sent message is added to the list before the server
 * answers and is taken out again if the request fails.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.ChatMessageAdapter;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.PullListView;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.ResultListener;

public class ChatGroupView extends LayerBase implements View.OnClickListener, AdapterView.OnItemClickListener, PullListView.OnRefreshListener {
    private static String TAG = "LayerMenuChatEventMobo";
    /**
     * Holds the admin's isReply value; only "1" shows the compose footer, and any other value
     * hides it.
     */
    private static String footerVisible = "";
    private vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin admin;
    private LinearLayout closeLayout;
    private LinearLayout backLayout;
    private TextView titleText;
    private static PullListView eventList;
    private static Handler handler;
    private RelativeLayout footerLayout;
    private ImageView emoticonView;
    private EditText inputEdit;
    private Button sendButton;
    private boolean doubleClick = false;
    /**
     * Backing list shared with messageAdapter; a successful fetch replaces it with a new list, and
     * sendMessage appends to whichever list is current.
     */
    private static List<vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender> messages;
    private static ChatMessageAdapter messageAdapter;
    /**
     * Built in initData as "<adminId>_<userId>", for example admin 12 and user 345 give "12_345".
     */
    private static String conversationId = "";
    private static RelativeLayout connectionLayout;
    private static TextView connectionStatus;

    public ChatGroupView(Context context) {
        super(context);

        parentView = LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId("sdk_mobo_menu_chat_event_mobo"), null);
        addView(parentView);

        vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager.getInstance().setEventViewShown(true);
        vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager.getInstance().setLastMessageId("4");
        // initViews must run before bindEvents, and initData must too, because bindEvents sets
        // messageAdapter, reads admin and footerVisible, and checkConnection posts on handler.
        initViews();
        initData();
        bindEvents();
        getListEventMessage();

        resizeView(parentView);
    }

    /**
     * Status 0, 1 and 2 show the banner with the string resources named in each case, 3 hides it,
     * and any other value changes nothing. The work is posted to the activity's UI thread, so
     * callers may be on any thread, but the banner views must already have been set by a
     * constructed instance.
     */
    public static void updateConnectionStatus(final int status) {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case 0:
                        connectionLayout.setVisibility(View.VISIBLE);
                        connectionStatus.setText(MoboSDK.getInstance().getActivity()
                                .getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
                        break;
                    case 1:
                        connectionLayout.setVisibility(View.VISIBLE);
                        connectionStatus.setText(MoboSDK.getInstance().getActivity()
                                .getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
                        break;
                    case 2:
                        connectionLayout.setVisibility(View.VISIBLE);
                        connectionStatus.setText(MoboSDK.getInstance().getActivity()
                                .getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
                        break;
                    case 3:
                        connectionLayout.setVisibility(GONE);
                        break;
                }
            }
        });

    }

    /**
     * Posts the text to the conversation and shows it right away: a local entry is appended first,
     * the server call follows, and the callback either removes that entry or appends the server's
     * copy.
     */
    private void sendMessage(final String message) {

        try {
            // Blocks repeat sends while the request is in flight; onFail and a code "1" success
            // enable the button again.
            sendButton.setEnabled(false);

            // Send message to server

            final long timeStamp = System.currentTimeMillis();
            // The payload carries the URL-encoded text, the send time both as a number and as its
            // string form, the conversation id, the user id and two empty strings; the encoding
            // exception is handled by the outer catch.
            vn.lanbevan.mobo.sdk.chat.core.ChatPayload chatPayload = new vn.lanbevan.mobo.sdk.chat.core.ChatPayload(URLEncoder.encode(message, "UTF-8"), timeStamp,
                    String.valueOf(timeStamp), conversationId, UserSession.getInstance()
                    .getUserId(), "", "");

            final vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender messageSender = new vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender();
            messageSender.setTime(String.valueOf(timeStamp));
            messageSender.setUserId(UserSession.getInstance().getUserId());
            messageSender.setAvatar(chatPayload.getAvatar());
            // The entry's content is the payload as JSON, the same form onItemClick parses back
            // into a ChatPayload.
            messageSender.setContent(vn.lanbevan.sdk.lib.Message.toJson(chatPayload));

            messageSender.setFullname("");
            messages.add(messageSender);
            messageAdapter.updateList(messages);

            ChatApi.getInstance().sendEventMessage(message, conversationId, new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    SdkLogger.getInstance().error(TAG, "API: Send event message fail");
                    // Takes the optimistic entry back out so the list matches what the server
                    // accepted.
                    messages.remove(messageSender);
                    messageAdapter.updateList(messages);
                    sendButton.setEnabled(true);
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        vn.lanbevan.sdk.lib.Message messageResult = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result, vn.lanbevan.sdk.lib.Message.class);
                        // Only code "1" is handled: the data is decrypted with the session key and
                        // parsed as one SystemMessageSender, whose avatar is set from the admin's
                        // stored avatar made absolute. It is appended after the local entry added
                        // earlier.
                        if ("1".equals(messageResult.getCode())) {

                            String decryptRC4 = vn.lanbevan.sdk.lib.SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(),
                                    messageResult.getData().toString());
                            java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender>() {
                            }.getType();

                            vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender messageSender = vn.lanbevan.sdk.lib.Message.GSON.fromJson(decryptRC4, listType);
                            messageSender.setAvatar(ChatUtils.toAbsoluteUrl(ChatDatabase.getInstance().getAdmin(ChatSessionManager.getInstance().getAdminId()).getAvatar()));
                            messages.add(messageSender);
                            messageAdapter.updateList(messages);
                            sendButton.setEnabled(true);
                            // Clearing the input fires the text watcher, which disables the send
                            // button again because the text is now empty.
                            inputEdit.setText("");
                        }
                    } catch (Exception ex) {
                        SdkLogger.getInstance().error(TAG, "API: handle message error:" + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "sendMessageToEventMobo error: " + e.getMessage());
        }
    }

    private void getButtonBackProcess() {
        ChatSessionManager.getInstance().setEventViewShown(false);
        // Clears the shown flag so the session manager no longer treats this view as visible.
        AppGuiManager.getInstance().showLoadingView(1);
    }

    /**
     * Hides the list while the history for conversationId is requested with the current time, then
     * shows it again in every outcome. On a code "1" reply the decrypted list is reversed, so it
     * is shown in the opposite order to the server's, and it replaces messages.
     */
    private static void getListEventMessage() {
        try {
            eventList.setVisibility(GONE);
            ChatApi.getInstance().getSystemMessages(System.currentTimeMillis(), conversationId, new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    SdkLogger.getInstance().error(TAG, "API: Get system message fail");
                    eventList.setVisibility(VISIBLE);
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        vn.lanbevan.sdk.lib.Message messageResult = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result, vn.lanbevan.sdk.lib.Message.class);
                        if ("1".equals(messageResult.getCode())) {

                            String decryptRC4 = vn.lanbevan.sdk.lib.SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(),
                                    messageResult.getData().toString());
                            java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<List<vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender>>() {
                            }.getType();

                            List<vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender> messageList = vn.lanbevan.sdk.lib.Message.GSON.fromJson(decryptRC4, listType);
                            Collections.reverse(messageList);
                            messages = messageList;
                            messageAdapter.updateList(messages);
                            // Setting the adapter here matters after refresh, because refresh
                            // builds a new adapter that the list view only receives at this point.
                            eventList.setAdapter(messageAdapter);
                            eventList.setVisibility(VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even when the code is not "1" or parsing throws, so the list never
                    // stays hidden after a reply.
                    eventList.setVisibility(VISIBLE);
                }
            });
        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "Get system message fail:" + e.getMessage());
        }
    }

    /**
     * Bound to the looper of the thread that loads the class. A message with what == 1 reloads the
     * history; any other what is ignored, and true marks every message as handled.
     */
    public static Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    getListEventMessage();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private void resizeView(View view) {

        AppUtils.applyFontToViews(view);
        // Resize the layer to 90% of the screen, centered
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        // Example: on a 1080x1920 screen w = 972 and h = 1728, so x = 540 - 486 = 54 and y = 960 -
        // 864 = 96, which centres the layer.
        int w = (int) (displayMetrics.widthPixels * 0.9);
        int h = (int) (displayMetrics.heightPixels * 0.9);

        int x = displayMetrics.widthPixels / 2 - w / 2;
        int y = displayMetrics.heightPixels / 2 - h / 2;

        AppGuiManager.getInstance().resizeLayer(x, y, w, h);
    }

    private void initData() {
        footerVisible = ChatDatabase.getInstance().getAdmin(ChatSessionManager.getInstance().getAdminId()).getIsReply();
        messages = new ArrayList<>();
        messageAdapter = new ChatMessageAdapter(MoboSDK.getInstance().getActivity(), messages);
        // Used by checkConnection to hide the banner two seconds after a connected state.
        handler = new Handler();
        conversationId = ChatSessionManager.getInstance().getAdminId() + "_" + UserSession.getInstance().getUserId();
        admin = ChatDatabase.getInstance().getAdmin(ChatSessionManager.getInstance().getAdminId());
    }

    private void initViews() {
        closeLayout = (LinearLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
        backLayout = (LinearLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
        titleText = (TextView) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
        eventList = (PullListView) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_chat_event_mobo_lv_notice"));

        footerLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_event_rl_footer_chat"));

        inputEdit = (EditText) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_footer_menu_chat_compose_et_input"));

        sendButton = (Button) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_footer_menu_chat_compose_btn_submit"));

        emoticonView = (ImageView) parentView.findViewById(ResourceHelper
                .getIdId("sdk_mobo_footer_menu_chat_compose_iv_emoticon"));

        // Looked up on the layer itself rather than parentView; the search still reaches them
        // because parentView was added as a child.
        connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
        connectionStatus = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
    }

    private void bindEvents() {
        backLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        emoticonView.setVisibility(GONE);
        // Pull-to-refresh is off, so the empty onRefresh is never reached through a pull.
        eventList.setPullRefreshEnable(false);
        // Hides the keyboard when the list is touched; returning false leaves the event to the
        // list so scrolling and item clicks still work.
        eventList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (ChatUtils.canAcceptText()) {
                    ChatUtils.hideSoftInput(inputEdit);
                }
                return false;
            }
        });
        eventList.setOnItemClickListener(this);
        if ("1".equals(footerVisible)) footerLayout.setVisibility(VISIBLE);
        else footerLayout.setVisibility(GONE);



        this.addInputWatcher();
        eventList.setAdapter(messageAdapter);

        titleText.setText(admin.getName());
        inputEdit.setHint(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_chat_event_mobo_input_hint")));

        checkConnection();
    }

    /**
     * Maps ChatSettings' connection state to the banner; state 1 shows the connected text and
     * hides the banner 2000 ms later. Any exception is swallowed, so the banner keeps its previous
     * state.
     */
    private void checkConnection() {
        try {
            switch (ChatSettings.getInstance().getConnectionState()) {
                case 0:
                    ChatGroupView.updateConnectionStatus(0);
                    break;
                case 1:
                    ChatGroupView.updateConnectionStatus(1);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ChatGroupView.updateConnectionStatus(3);
                        }
                    }, 2000);
                    break;
                case 2:
                    ChatGroupView.updateConnectionStatus(2);
                    break;
                case 3:
                    ChatGroupView.updateConnectionStatus(3);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void addInputWatcher() {
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Enables send only for text with non-whitespace characters, so "   " keeps the
                // button disabled.
                if (s != null && s.toString().trim().length() > 0)
                    sendButton.setEnabled(true);
                else
                    sendButton.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clicks judged a double click by AppUtils are dropped, which stops a quick second tap
        // from sending twice.
        doubleClick = AppUtils.isDoubleClick();
        if (!doubleClick) {
            if (view == backLayout) {
                getButtonBackProcess();
            } else if (view == closeLayout) {
                closeButtonPressed();
            } else if (view == sendButton) {
                sendMessage(inputEdit.getText().toString());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (parent == eventList) {
            // List positions are shifted by one from messages, so position 1 maps to messages[0];
            // position 0 and positions past the end are ignored.
            int index = position - 1;
            if (index < 0 || index >= messages.size() || messages == null)
                return;

            vn.lanbevan.mobo.sdk.chat.core.ChatPayload chatPayload = vn.lanbevan.sdk.lib.Message.fromJson(
                    messages.get(index).getContent(), vn.lanbevan.mobo.sdk.chat.core.ChatPayload.class);

            // Only an activity type of "6" opens the default app; other types do nothing.
            if ("6".equals(chatPayload.getActivityType())) {
                ChatUtils.openDefaultApp();
            }
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Re-runs setup on the existing views without inflating again: the banner is refreshed, the
     * shown flag and last message id are set again, a new list and adapter are built, and the
     * history is fetched. The footer and title then follow the admin now selected in the session
     * manager.
     */
    public void refresh() {
        checkConnection();
        vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager.getInstance().setEventViewShown(true);
        vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager.getInstance().setLastMessageId("4");
        initData();
        messages.clear();
        getListEventMessage();
        if ("1".equals(footerVisible)) footerLayout.setVisibility(VISIBLE);
        else footerLayout.setVisibility(GONE);

        titleText.setText(admin.getName());
    }
}
