/*
 * Builds the add-friend popup: a layer sized to 90% of the screen with two tabs, one holding a
 * MoboIdAddFriendMenu for searching by ID and one holding a LayerMenuChatLocationAddFriend, plus a
 * banner showing the chat connection state. The constructor inflates the layout, looks up the
 * views, wires the clicks, reads the connection state and then selects the requested tab. Every
 * tab change clears the content area before adding the chosen view. The banner views are static so
 * the static showConnectionStatus can update them from anywhere. ChatSessionManager flags record
 * whether this view and the ID search are open.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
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
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;

public class ChatFriendView extends LayerBase implements View.OnClickListener {
    /**
     * Tab chosen at construction; refresh returns to this tab rather than to the last one clicked.
     * 0 is the ID search tab and 1 is the suggestion tab.
     */
    private int initialTab = 0;
    // Displays Connected gateways status
    private static TextView connectionStatus;
    /**
     * Static, like connectionStatus, so showConnectionStatus can work without an instance; each
     * new ChatFriendView overwrites both fields in initViews.
     */
    private static RelativeLayout connectionLayout;
    private RelativeLayout locationLayout;
    private RelativeLayout contactLayout;
    private RelativeLayout suggestView;
    private RelativeLayout addIdView;
    private ImageView locationIcon;
    private ImageView contactIcon;
    private LinearLayout backButton;
    private LinearLayout closeButton;
    private TextView titleText;
    private TextView contactText;
    private TextView locationText;
    private RelativeLayout contentsLayout;
    private Context context;

    public ChatFriendView(Context context, int tabId) {
        super(context);
        Log.d("new" , "LMQ LayerMenuChatLocationAndContactlistFriend");
        // The shown flag is set before anything else; back, close and refresh keep it in step with
        // this view.
        ChatSessionManager.getInstance().setFriendViewShown(true);
        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_chat_near_friend"), null);
        // parentView must be attached before initViews runs, because the banner is looked up
        // through this layer's own findViewById.
        this.addView(parentView);
        initialTab = tabId;
        this.context = context;
        // Order matters: initViews fills the fields that bindEvents and setTabSelection
        // dereference.
        initViews();
        bindEvents();
        setTabSelection(initialTab);
    }

    /**
     * Clears the content area through resetTabs, highlights the chosen tab and adds its view. Any
     * id other than 0 or 1 leaves both tabs unhighlighted and the content empty.
     */
    private void setTabSelection(int tabId) {
        resetTabs();
        switch (tabId) {
            case 0:
                contactIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_left_addid_up"));
                contactText.setTextColor(Color.parseColor("#DF7401"));
                // The ID search view is built once and reused; when the tab is selected again, its
                // text and results are cleared instead of rebuilding it.
                if (addIdView == null) {
                    addIdView = new MoboIdAddFriendMenu(context);
                } else {
                    ((MoboIdAddFriendMenu) addIdView).resetSearch();
                }
                contentsLayout.addView(addIdView);
                break;

            case 1:
                locationIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_left_suggest_up"));
                locationText.setTextColor(Color.parseColor("#DF7401"));

                // The waiting dialog is shown only the first time this tab opens, although a new
                // suggestion view is built on every selection.
                if (suggestView == null) {
                    AppUtils.showWaitingDialog();
                }
                suggestView = new LayerMenuChatLocationAddFriend(context);
                contentsLayout.addView(suggestView);
                break;

            default:
                break;
        }
        // Runs after the tab view is added so the newly inserted children also get the font.
        AppUtils.applyFontToViews(parentView);
    }

    /**
     * Maps a state to the banner: 0 lost, 1 connected and 2 connecting each show their string, 3
     * hides the banner, and any other value does nothing. Nothing happens without an active user
     * session, and the view work is posted to the activity's UI thread so callers on any thread
     * can use it.
     */
    public static void showConnectionStatus(final int status) {
        //Check login first
        if (UserSession.getInstance().isActive()) {
            //Update UI
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    switch (status) {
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
     * Mirrors the ChatSettings connection state on the banner at startup. A connected state is
     * shown only briefly: state 1 shows the connected text, and 2000 ms later on the main looper,
     * state 3 hides the banner. Exceptions from the lookup are caught so construction continues.
     */
    private void checkConnectionState() {
        try {
            switch (ChatSettings.getInstance().getConnectionState()) {
                case 0:
                    showConnectionStatus(0);
                    break;
                case 1:
                    showConnectionStatus(1);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            showConnectionStatus(3);
                        }
                    }, 2000);
                    break;
                case 2:
                    showConnectionStatus(2);
                    break;
                case 3:
                    showConnectionStatus(3);
                    break;
            }
        } catch (Exception e) {

        }
    }

    private void initViews() {

        // set size popup
        DisplayMetrics metrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The layer takes 90% of each screen dimension and is centred. For a 1080x1920 screen the
        // size is 972x1728 and the origin is x = 540 - 486 = 54, y = 960 - 864 = 96.
        int widthLayer = (int) (metrics.widthPixels * 0.90);
        int heightLayer = (int) (metrics.heightPixels * 0.90);
        int x = (metrics.widthPixels / 2) - widthLayer / 2;
        int y = (metrics.heightPixels / 2) - heightLayer / 2;
        AppGuiManager.getInstance().resizeLayer(x, y, widthLayer, heightLayer);
        locationLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_location"));
        locationIcon = (ImageView) locationLayout.findViewById(ResourceHelper.getIdId("img_location"));
        locationText = (TextView) locationLayout.findViewById(ResourceHelper.getIdId("tv_location"));

        contactLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_contact"));
        contactIcon = (ImageView) contactLayout.findViewById(ResourceHelper.getIdId("img_contact_list"));
        contactText = (TextView) contactLayout.findViewById(ResourceHelper.getIdId("tv_contact"));

        contentsLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_contents"));

        backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
        closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
        titleText = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));

        // Looked up from this layer rather than parentView, so the search covers the whole
        // inflated tree added in the constructor.
        connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
        connectionStatus = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
    }

    private void bindEvents() {
        contactLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        titleText.setText(context.getResources().getString(ResourceHelper.getStringId("menu_chat_add_friend_title")));
        //Check if any connection is lost
        checkConnectionState();
    }

    private void resetTabs() {
        // Removing all children first keeps only one tab's view in contentsLayout at a time.
        contentsLayout.removeAllViews();
        contactIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_left_addid_down"));
        locationIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_left_suggest_down"));
        contactText.setTextColor(Color.parseColor("#494949"));
        locationText.setTextColor(Color.parseColor("#494949"));

    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the branches below add only this view's tab and
        // navigation behaviour.
        super.onClick(v);
        if (v == contactLayout) {
            setTabSelection(0);
        } else if (v == locationLayout) {

            // Leaving the ID search tab clears its flag, so the back button below will not try to
            // hide its keyboard.
            ChatSessionManager.getInstance().setMoboIdSearchShown(false);
            setTabSelection(1);

        } else if (v == backButton) {
            // The keyboard is hidden only while the ID search is open, since hideKeyboard acts on
            // the static search field of the last built MoboIdAddFriendMenu.
            if (ChatSessionManager.getInstance().isMoboIdSearchShown()) {
                MoboIdAddFriendMenu.hideKeyboard();
            }
            ChatSessionManager.getInstance().setFriendViewShown(false);
            // Back clears the shown flag and asks the GUI manager for loading view 1; close clears
            // the same flag and uses the base class's closeButtonPressed.
            AppGuiManager.getInstance().showLoadingView(1);
        } else if (v == closeButton) {
            ChatSessionManager.getInstance().setFriendViewShown(false);
            closeButtonPressed();
        }
    }

    /**
     * Reapplies the current connection state, marks the view shown again and reselects the initial
     * tab, which rebuilds or resets its content.
     */
    public void refresh() {
        showConnectionStatus(ChatSettings.getInstance().getConnectionState());
        ChatSessionManager.getInstance().setFriendViewShown(true);
        setTabSelection(initialTab);
    }
}
