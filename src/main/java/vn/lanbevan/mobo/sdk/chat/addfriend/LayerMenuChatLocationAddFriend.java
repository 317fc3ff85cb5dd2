/*
 * Shows a paged list of friend suggestions fetched through ChatApi.getFriendSuggest, with an empty
 * view, a retry button and a view that opens the system settings. The constructor inflates the
 * layout into this layout, resets data, finds and wires the views, then loads page 0. Page 0
 * replaces the stored suggestions and later pages are appended, the adapter being rebuilt each
 * time with the scroll position restored. Further pages are requested by the list's load-more
 * callback after a two-second delay, and only while the network and SmartfoxService are connected.
 * The list view, adapter and handler are static, so the most recently built instance owns them.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.NearbyFriendAdapter;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.FriendSuggest;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class LayerMenuChatLocationAddFriend extends RelativeLayout implements View.OnClickListener,
        LoadMoreListViewFriend.OnLoadMoreListener {
    private static String TAG = "LayerMenuChatLocationAddFriend";
    private Button retryButton;
    private LinearLayout noGpsView;
    private LinearLayout emptyView;
    private static LoadMoreListViewFriend friendListView;
    private static NearbyFriendAdapter friendAdapter;

    /**
     * A first page with fewer than this many entries turns off load-more; later pages rely on the
     * server's isLastPage instead.
     */
    private static int pageSize = 10;

    /**
     * Starts at 0 and is advanced only by onLoadMore, one page at a time.
     */
    private int pageIndex;
    private static Handler handler;

    private static Logger logger = new Logger(AppUtils.getSdkVersion());


    private boolean doubleClick;

    /**
     * Suggestions gathered across all loaded pages, which is the list shown after each later page
     * arrives.
     */
    List<FriendSuggest> friendSuggests;

    public LayerMenuChatLocationAddFriend(Context context) {
        super(context);

        logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceHelper
                .getLayoutId("sdk_mobo_menu_chat_friends_location"), this);

        prepareViews();
        // initData must run before loadFriends, since the response handler writes into
        // friendSuggests; initViews must run before bindEvents.
        initData();
        initViews();
        bindEvents();

        loadFriends(pageIndex);
    }

    /**
     * Builds a new adapter each time, which resets the list's scroll position, so callers restore
     * it afterwards.
     */
    private static void showFriendList(List<FriendSuggest> friendSuggests) {

        friendAdapter = new NearbyFriendAdapter(MoboSDK.getInstance().getActivity(), friendSuggests);
        friendListView.setAdapter(friendAdapter);

        AppUtils.hideWatingDialog();
    }

    private void loadFriends(final int pageNumber) {
        try {
            AppUtils.hideWatingDialog();

            ChatApi.getInstance().getFriendSuggest(pageNumber, MoboSDK.getInfoGame(), new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    AppUtils.hideWatingDialog();
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        vn.lanbevan.mobo.model.ModelGameMessage messageResult = Message.GSON.fromJson(result, vn.lanbevan.mobo.model.ModelGameMessage.class);
                        if ("1".equals(messageResult.getCode())) {

                            String decryptRC4 = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(),
                                    messageResult.getData().toString());
                            Type listType = new TypeToken<List<vn.lanbevan.mobo.sdk.chat.core.FriendSuggest>>() {
                            }.getType();

                            List<FriendSuggest> messageList = Message.GSON.fromJson(decryptRC4, listType);

                            // Read before the adapter is replaced, so a later page can scroll back
                            // to where the user was.
                            int scroll = friendListView.getFirstVisiblePosition();

                            // Page 0 replaces the stored list, a positive page appends to it, and
                            // a negative page only shows the empty view.
                            if (pageNumber == 0) {
                                if (messageList != null) {
                                    friendSuggests.clear();
                                    friendSuggests.addAll(messageList);
                                    // The adapter is given the response list itself, while
                                    // friendSuggests keeps its own copy that later pages extend.
                                    showFriendList(messageList);

                                    int size = messageList.size();
                                    if (size < pageSize) {
                                        friendListView.setPullLoadEnable(false);
                                    }

                                    // Views are switched only when suggestions exist; an empty
                                    // first page leaves the current visibility as it is.
                                    if (friendSuggests != null && friendSuggests.size() > 0) {
                                        noGpsView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        friendListView.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else if (pageNumber > 0) {
                                friendSuggests.addAll(messageList);
                                showFriendList(friendSuggests);
                                friendListView.setSelection(scroll);
                                if (messageResult.isLastPage()) {
                                    friendListView.setPullLoadEnable(false);
                                }
                            } else {
                                AppUtils.hideWatingDialog();
                                emptyView.setVisibility(View.VISIBLE);
                                noGpsView.setVisibility(View.GONE);
                                friendListView.setVisibility(View.GONE);
                            }
                        } else {
                            // Non-"1" codes: -12 logs and shows an error dialog, -1000 stores the
                            // maintenance flag and message in ChatSettings, "0" or "2" shows the
                            // empty view, and any other code changes nothing.
                            if ("-12".equals(messageResult.getCode())) {
                                logger.e(TAG, "Cannot find api F_FRIEND_SUGGEST [Code = -12]");
                                AppUtils.hideWatingDialog();
                                String errorTitle = MoboSDK.getInstance().getActivity().getResources()
                                        .getString(vn.lanbevan.mobo.util.ResourceHelper.getStringId("error_dialog_title"));
                                String errorButton = MoboSDK.getInstance().getActivity().getResources()
                                        .getString(vn.lanbevan.mobo.util.ResourceHelper.getStringId("error_dialog_button"));
                                String errorMessage = MoboSDK.getInstance().getActivity().getResources()
                                        .getString(ResourceHelper.getStringId("error_server_not_found_api"));
                                AppGuiManager.getInstance().createOkDialog(errorMessage, errorTitle, errorButton).show();

                            } else if ("-1000".equals(messageResult.getCode())) {
                                // If chat server request request maintenance!
                                logger.e(TAG, "Server maintain [Code = -1000]");

                                ChatSettings.getInstance().setMaintenance(true);
                                ChatSettings.getInstance().setMaintenanceMessage(messageResult.getMessage());
                            } else if ("0".equals(messageResult.getCode()) || "2".equals(messageResult.getCode())) {
                                Log.w(TAG, "~> Data empty");
                                AppUtils.hideWatingDialog();
                                emptyView.setVisibility(View.VISIBLE);
                                friendListView.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) {
                        // A decrypt or parse error only hides the waiting dialog and logs, leaving
                        // the list as it was.
                        AppUtils.hideWatingDialog();
                        Log.e(TAG, "friendSuggest Error: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            AppUtils.hideWatingDialog();
        }

    }

    private void initData() {
        doubleClick = false;
        handler = new Handler();
        pageIndex = 0;

        friendSuggests = new ArrayList<>();
    }

    private void initViews() {
        emptyView = (LinearLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_location_empty_view"));
        noGpsView = (LinearLayout) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_location_no_gps"));

        friendListView = (LoadMoreListViewFriend) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_location_lv_friend_nearby"));

        retryButton = (Button) findViewById(ResourceHelper
                .getIdId("sdk_mobo_menu_chat_friends_location_btn_retry"));
    }

    private void prepareViews() {
    }

    private void bindEvents() {
        retryButton.setOnClickListener(this);
        noGpsView.setOnClickListener(this);
        friendListView.setPullListViewListener(this);
        friendListView.setPullLoadEnable(true);
    }


    @Override
    public void onClick(View view) {
        doubleClick = AppUtils.isDoubleClick();
        if (!doubleClick) {
            if (view == retryButton) {
                // Retry reloads page 0 only while the device has a connection and SmartfoxService
                // reports connected; otherwise the tap does nothing.
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    loadFriends(0);
                }
            } else if (view == noGpsView) {
                // Opens the system settings screen with request code 0.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                MoboSDK.getInstance().getActivity().startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Waits 2000 ms before loading. The page index advances only when connected, so a failed
        // attempt retries the same page next time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    pageIndex += 1;
                    Log.d(TAG, "Number of friend pages: " + pageIndex);
                    loadFriends(pageIndex);
                }

                // Called whether or not a page was requested, so the list's load-more state always
                // ends.
                friendListView.stopLoadMore();
            }
        }, 2000);
    }
}
