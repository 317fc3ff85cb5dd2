/*
 * Shows the signed-in user's recent chat conversations as a swipeable list, or instead an
 * empty-list panel, an account-level error panel or a maintenance panel. All views, the
 * conversation list and its adapter are held in static fields, so the static methods can update
 * the most recently built view from other code; they post their work to the activity's UI thread
 * and lock on chatItems. The constructor must bind views before it sets the adapter and listeners,
 * and refresh later repeats its checks. In portrait, a bottom bar slides out of view as the list
 * scrolls down and slides back as it scrolls up; swiping a row deletes that conversation and
 * tapping a row opens the matching chat screen.
 */
package vn.lanbevan.mobo.view.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatAddFriendLayer;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.adapter.RecentChatAdapter;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.QuickReturnListView;
import vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview.SwipeMenu;
import vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview.SwipeMenuCreator;
import vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview.SwipeMenuItem;
import vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview.SwipeMenuListView;
import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The class calls API-level dependent methods such as setTranslationY and
 * removeOnGlobalLayoutListener, each behind a Build.VERSION.SDK_INT check.
 */
@SuppressLint("NewApi")
public class ChatNoticeView extends RelativeLayout implements View.OnClickListener
{
	/**
	 * Holds the list panel shown when at least one conversation exists. Like every view field here
	 * it is static, so it points at the views of the last constructed instance.
	 */
	private static LinearLayout recentChatLayout;
	/**
	 * ListView hiển thị danh sách đoạn chat
	 */
	public static QuickReturnListView chatListView;

	/**
	 * Hiển thị khi danh sách chat trống
	 */
	private static LinearLayout noMessageLayout;

	/**
	 * Nút tạo đoạn chat mới
	 */
	private static Button createChatButton;

	/**
	 * Bottom bar holding the compose and add-friend icons; its scroll-driven movement and the icon
	 * clicks are wired only in portrait.
	 */
	private static LinearLayout recentFooterLayout;
	private static ImageView composeImage;
	private static ImageView addFriendImage;

	/**
	 * Wraps the normal content panels; only showMaintenanceState hides it, and every other panel
	 * method shows it again.
	 */
	private static FrameLayout notMaintainLayout;

	/**
	 * Danh sách các đoạn chat
	 */
	public static List<ChatConversation> chatItems;

	/**
	 * Wraps chatItems; refresh() is called after each change to the list so the rows repaint.
	 */
	public static RecentChatAdapter chatAdapter;

	/**
	 * Đánh dấu tải dữ liệu đã hoàn thành chưa
	 */
	public static boolean chatDataLoaded = false;

	/**
	 * Last maintenance text read from ChatSettings; it replaces the layout's text only when
	 * non-null and non-empty.
	 */
	private static String maintenanceMessage;

	/**
	 * Banner for the connection state, driven by showConnectionStatus status codes 0 to 3.
	 */
	private static RelativeLayout connectionLayout;
	private static TextView connectionStatusText;

	/**
	 * This panel is reused for the account-level error: its text is a formatted string resource
	 * with the user id, and its button opens ChatPopupView in mode 1.
	 */
	private static LinearLayout updateRequiredLayout;
	private static TextView updateRequiredText;
	private static Button updateRequiredButton;

	private static LinearLayout maintenanceLayout;
	private static TextView maintenanceText;

	/**
	 * Read from ChatSettings in both the constructor and refresh; when true the list is not loaded
	 * at all.
	 */
	private boolean maintenanceMode;

	/**
	 * Captured once in initChatList and read by the later setup steps and by showConnectionStatus;
	 * refresh does not read it again.
	 */
	private static int orientation;

	/**
	 * "See more" footer row added to the list; it carries the open-mobo link and is hidden
	 * together with the empty state.
	 */
	private static View footerView;
	private static RelativeLayout openMoboLayout;

	// region Quick Return

	private int mState = 0;
	/**
	 * Height of the bottom bar, measured after the first layout pass; it is the distance the bar
	 * must move to leave the screen and the threshold of the scroll state machine.
	 */
	private int footerHeight;
	/**
	 * Used only on API level HONEYCOMB and below, where the bar is moved by a zero-length
	 * animation instead of setTranslationY.
	 */
	private TranslateAnimation footerAnimation;

	/**
	 * Scroll position reported by the list, reset to 0 on every scroll event when the list has not
	 * computed one.
	 */
	private int scrollOffset;
	/**
	 * Scroll position at the last state change; in the returning state the bar's offset is
	 * measured from it.
	 */
	private int lastScrollY = 0;

	// endregion

	public ChatNoticeView(Context context)
	{
		// The order of the steps below matters: views are bound first, the adapter and listeners
		// then use them, and the panel for the data is chosen last.
		super(context);

		// Chúng ta đã đăng nhập hệ thống
		ChatSessionManager.getInstance().setNoticeViewShown(true);

		// Inflated straight into this layout, so findViewById in bindViews finds the children.
		LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat"), this);

		// Must run before initChatList, because the list footer is added here and older list views
		// accept footers only before setAdapter.
		bindViews();

		initChatList();

		// Stays 0 when the level cannot be parsed, which sends the user to the account-level error
		// panel.
		int accountLevel = 0;

		// Also shows the list panel and the connection banner; the branch below then replaces the
		// panel according to the data.
		setupClickListeners();

		// Kiểm tra xem chat đang bảo trì hay không
		maintenanceMode = ChatSettings.getInstance().isMaintenance();

		try
		{
			// A missing or non-numeric level throws here and is swallowed, leaving accountLevel at
			// 0.
			accountLevel = Integer.parseInt(UserSession.getInstance().getLevel());
		}
		catch (Exception ex)
		{}

		// Kiểm tra điều kiện để hiển thị cho người dùng
		if (UserSession.getInstance().isActive() && accountLevel == 2)
		{
			// In maintenance the list is neither loaded nor given scroll, swipe or click
			// behaviour.
			if (maintenanceMode)
			{
				showMaintenanceState();
			}
			else
			{
				// Fills chatItems from the database and drops hidden admin conversations before
				// the panel is chosen.
				loadRecentChats();

				// Nếu người dùng cuộn danh sách chat thì ẩn footer button
				setupListViewBehavior();

				// Picks the list panel when chatItems has entries and the empty panel otherwise.
				updateEmptyState();
			}
		}
		else
		{
			// Users who are inactive or whose level is not 2 get no compose or add-friend bar.
			recentFooterLayout.setVisibility(GONE);
			showAccountLevelError();
		}
	}

	/**
	 * Runs on the UI thread. With removeSystem true it drops every admin conversation
	 * (getIsAdmin() == 1) through the iterator, which is required to remove while iterating; with
	 * false it only repaints the list. Nothing happens while chatItems is null.
	 */
	public static void removeSystemChats(final boolean removeSystem)
	{
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (chatItems != null)
					synchronized (chatItems)
					{
						if (removeSystem)
							for (Iterator<ChatConversation> iterator = chatItems.iterator(); iterator.hasNext();)
								if (iterator.next().getIsAdmin() == 1)
									iterator.remove();

						chatAdapter.refresh();
					}
			}
		});
	}

	/**
	 * Reloads the groups from the database into chatItems, then appends chat only when no entry
	 * has the same group id. Example: if the reload already holds group "15" and chat is also
	 * group "15", nothing is added, yet the list panel is shown and the adapter refreshed. A null
	 * chat or null list does nothing.
	 */
	public static void addChatToList(final ChatConversation chat)
	{
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (chat != null && chatItems != null)
				{
					synchronized (chatItems)
					{
						boolean isDuplicated = false;

						// Read before the loop because the loop variable below reuses the name
						// chat and hides the parameter.
						String newGroupId = chat.getGroupId();

						// Cập nhật lại danh sách groups từ DB
						ChatDatabase.getInstance().copyGroupsTo(chatItems);

						for (ChatConversation chat : chatItems)
							if (chat.getGroupId().equals(newGroupId))
								isDuplicated = true;

						// Hiển thị danh sách chat
						showChatListState();

						if (!isDuplicated)
							chatItems.add(chat);

						chatAdapter.refresh();
					}
				}
			}
		});
	}

	/**
	 * Status 0 shows the lost-connection text and, in portrait, hides the compose and add-friend
	 * icons; 1 shows the connected text and shows those icons again; 2 shows the connecting text
	 * and leaves the icons as they are; 3 hides the banner; any other value changes nothing. The
	 * whole call is skipped while the user session is not active.
	 */
	public static void showConnectionStatus(final int status)
	{
		if (UserSession.getInstance().isActive())
		{
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					switch (status)
					{
					// Đang rớt mạng
					case 0:
						connectionLayout.setVisibility(VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources()
								.getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));

						if (orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							composeImage.setVisibility(GONE);
							addFriendImage.setVisibility(GONE);
						}

						break;

					/* Đã kết nối */
					case 1:
						connectionLayout.setVisibility(VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources()
								.getString(ResourceHelper.getStringId("menu_chat_notify_connected")));

						if (orientation == Configuration.ORIENTATION_PORTRAIT)
						{
							composeImage.setVisibility(VISIBLE);
							addFriendImage.setVisibility(VISIBLE);
						}

						break;

					// Tiếp tục login
					case 2:
						connectionLayout.setVisibility(VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources()
								.getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
						break;

					// Ẩn thông báo đăng nhập
					case 3:
						connectionLayout.setVisibility(GONE);
						break;

					default:
						break;
					}

				}
			});
		}

	}

	/**
	 * Replaces the static list and adapter, so later static calls work on this instance's data;
	 * any earlier list is no longer referenced here.
	 */
	private void initChatList()
	{
		chatDataLoaded = false;

		orientation = ChatUtils.getOrientation();

		// Emoticons are hidden while the keyboard is reported as visible, before the list is
		// shown.
		if (ChatUtils.keyboardVisible)
			AppGuiManager.getInstance().hideEmoticons();

		chatItems = new ArrayList<ChatConversation>();

		/* Khởi tạo adapter cho list chat */
		chatAdapter = new RecentChatAdapter(MoboSDK.getInstance().getActivity(), chatItems);
		chatListView.setAdapter(chatAdapter);
	}

	/**
	 * Every id is resolved by resource name through ResourceHelper rather than a generated R
	 * class.
	 */
	private void bindViews()
	{
		noMessageLayout = (LinearLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_ll_no_message"));
		updateRequiredLayout = (LinearLayout) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_ll_update_required"));
		updateRequiredText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_tv_update_required"));
		recentChatLayout = (LinearLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_ll_recent_chat"));
		createChatButton = (Button) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_btn_create_chat"));
		updateRequiredButton = (Button) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_btn_update_required"));

		chatListView = (QuickReturnListView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_listview"));

		notMaintainLayout = (FrameLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_fl_not_maintain"));

		connectionLayout = (RelativeLayout) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatusText = (TextView) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));

		recentFooterLayout = (LinearLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_recent_footer"));
		composeImage = (ImageView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_recent_img_compose_mess"));
		addFriendImage = (ImageView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_recent_img_add_friend"));

		maintenanceLayout = (LinearLayout) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_ll_server_maintenance"));
		maintenanceText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_tv_server_maintenance"));

		LayoutInflater chatInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, then attached to the list as a footer with no data object and
		// isSelectable false, so tapping it does not fire the item click listener.
		footerView = chatInflater.inflate(
				ResourceHelper.getLayoutId("sdk_menu_chat_recent_footer_see_more"), null, false);
		openMoboLayout = (RelativeLayout) footerView
				.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_recent_footer_rl_open_mobo"));

		chatListView.addFooterView(footerView, null, false);
	}

	/**
	 * Starts from the list panel so a panel is visible before the constructor picks the final one.
	 */
	private void setupClickListeners()
	{
		showChatListState();

		createChatButton.setOnClickListener(this);
		updateRequiredButton.setOnClickListener(this);

		openMoboLayout.setOnClickListener(this);

		// Only portrait wires the bottom bar: landscape registers no icon clicks and takes no bar
		// height measurement.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			addFriendImage.setOnClickListener(this);
			composeImage.setOnClickListener(this);

			// The bar's height is 0 until layout has run, so it is read in the first global layout
			// callback; the listener then removes itself so the measurement runs once, using the
			// removal method name that matches the API level.
			chatListView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							footerHeight = recentFooterLayout.getHeight();
							chatListView.refreshFooterOffset();

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								chatListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							else
								chatListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					});

		}

		checkConnectionStatus();
	}

	/**
	 * Maps the stored connection state to the same banner codes; for state 1 a main-thread Handler
	 * later sends code 3 to hide the banner again. Errors are logged and leave the banner
	 * unchanged.
	 */
	private void checkConnectionStatus()
	{
		try
		{
			switch (ChatSettings.getInstance().getConnectionState())
			{
			// Đang rớt mạng
			case 0:
				showConnectionStatus(0);
				break;

			/* Đã kết nối */
			case 1:
				// The connected notice stays for 2000 ms before it is hidden.
				showConnectionStatus(1);

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showConnectionStatus(3);
					}
				}, 2000);
				break;

			// Tiếp tục login
			case 2:
				showConnectionStatus(2);
				break;

			// Ẩn thông báo đăng nhập
			case 3:
				showConnectionStatus(3);
				break;

			default:
				break;
			}
		}
		catch (Exception ex)
		{
			SdkLogger.getInstance().error("GameListChatView",
					"checkConnectionStatus error: " + ex.getMessage());
		}
	}

	/**
	 * Runs on the UI thread. For each conversation whose user id matches, the friend is loaded by
	 * numeric id, given the new online value and written back, so a non-numeric userId throws when
	 * a match is found. When several rows match, the same friend is written once per row. The
	 * adapter is refreshed whether or not anything matched.
	 */
	public static void updateChatState(final String userId, final int newState)
	{
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (chatItems)
				{
					for (ChatConversation cachedRoom : chatItems)
					{
						if (userId.equals(cachedRoom.getUserId()))
						{
							CachedFriend friend = ChatDatabase.getInstance()
									.getUser(Long.valueOf(userId));
							if (friend != null)
							{
								friend.setIsOnline(newState);
								ChatDatabase.getInstance().addUser(friend);
							}
						}
					}

					chatAdapter.refresh();
				}
			}
		});
	}

	/**
	 * Hides the list and empty panels and shows the update-required panel with the account-level
	 * message, formatted with the current user id.
	 */
	private static void showAccountLevelError()
	{
		notMaintainLayout.setVisibility(VISIBLE);

		recentChatLayout.setVisibility(GONE);
		noMessageLayout.setVisibility(GONE);
		updateRequiredLayout.setVisibility(VISIBLE);
		updateRequiredText.setText(String
				.format(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_account_level_fail")),
						UserSession.getInstance().getUserId()));

		maintenanceLayout.setVisibility(GONE);
	}

	/**
	 * Reloads chatItems from the database. Each admin conversation whose MoboAdmin has isShown 0
	 * is collected in a separate list and removed afterwards, because removing inside the for-each
	 * loop would break iteration; its room and group are also deleted from the database. Example:
	 * 3 conversations, one of them a hidden admin, leave 2 and the list panel. When the reload
	 * leaves the list empty, the unread-chat counter is reset to "0" and the badge is updated. The
	 * waiting dialog is hidden on success and on error.
	 */
	private static void loadRecentChats()
	{
		try
		{
			// Cập nhật lại danh sách groups từ DB
			ChatDatabase.getInstance().copyGroupsTo(chatItems);

			if (chatItems != null && chatItems.size() > 0)
			{
				List<ChatConversation> toRemoveGroups = new ArrayList<ChatConversation>();

				for (ChatConversation chatGroup : chatItems)
				{
					if (chatGroup.getIsAdmin() == 1)
					{
						MoboAdmin admin = ChatDatabase.getInstance().getAdmin(chatGroup.getGroupId());
						if (admin.getIsShown() == 0)
						{
							toRemoveGroups.add(chatGroup);

							// Remove both room and group
							ChatDatabase.getInstance().removeRoom(chatGroup.getGroupId());
							ChatDatabase.getInstance().removeGroup(chatGroup.getGroupId());
						}
					}
				}

				// Xóa tất cả system group
				chatItems.removeAll(toRemoveGroups);

				if (chatItems.isEmpty())
					showEmptyState();
				else
					showChatListState();

				chatAdapter.refresh();
			}
			else
			{
				showEmptyState();
				ChatSettings.getInstance().setNumberOfChat("0");
				ChatPopupView.updateNotifyBadge();
			}

			AppUtils.hideWatingDialog();
		}
		catch (Exception ex)
		{
			AppUtils.hideWatingDialog();

			SdkLogger.getInstance().error("GameListChatView",
					"initRecentListChatScreen Error: " + ex.getMessage());
		}
	}

	private void updateEmptyState()
	{
		if (chatItems != null && chatItems.size() > 0)
			showChatListState();
		else
			showEmptyState();
	}

	/**
	 * In portrait the scroll listener moves the bottom bar down by newTranslation pixels. Worked
	 * example with footerHeight 100: scrolling to 250 leaves state 0 for state 1 with lastScrollY
	 * 250 and the bar 250 px down, out of view. Scrolling back from 300 to 280 enters state 2. At
	 * 260 the offset is 260 - 300 + 100 = 60; at 200 it is 0, fully visible; at 150 it would be
	 * -50, so it is clamped to 0 and lastScrollY becomes 250. Scrolling down to 320 gives 170,
	 * above 100, which returns to state 1.
	 */
	private void setupListViewBehavior()
	{
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			chatListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				}

				@SuppressLint("NewApi")
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount)
				{
					// Stays 0 when state 2 reaches the top of the list, so the bar is fully shown
					// when the state machine resets.
					int newTranslation = 0;
					scrollOffset = 0;

					if (chatListView.hasComputedScroll())
						scrollOffset = chatListView.getComputedScrollY();

					// Tính vị trí Y của footer theo độ cuộn của danh sách
					int currentScrollY = scrollOffset;
					switch (mState)
					{
					case 0:
						newTranslation = currentScrollY;
						if (currentScrollY > footerHeight)
						{
							mState = 1;
							lastScrollY = currentScrollY;
						}
						break;
					case 1:
						newTranslation = currentScrollY;
						if (currentScrollY < lastScrollY)
							mState = 2;
						else
							lastScrollY = currentScrollY;
						break;
					case 2:
						int translation = currentScrollY - lastScrollY + footerHeight;
						if (translation < 0)
						{
							translation = 0;
							lastScrollY = currentScrollY + footerHeight;
						}
						if (currentScrollY == 0)
						{
							mState = 0;
						}
						else
						{
							newTranslation = translation;
						}

						if (newTranslation > footerHeight)
						{
							mState = 1;
							lastScrollY = currentScrollY;
						}
						break;
					}

					// On API level HONEYCOMB and below, a zero-length TranslateAnimation with
					// fillAfter holds the bar at the new offset; newer levels set translationY
					// directly.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
					{
						footerAnimation = new TranslateAnimation(0, 0, newTranslation, newTranslation);
						footerAnimation.setFillAfter(true);
						footerAnimation.setDuration(0);
						recentFooterLayout.startAnimation(footerAnimation);
					}
					else
					{
						recentFooterLayout.setTranslationY(newTranslation);
					}

				}
			});

		/*** Menu Side ***/
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			// Each row gets a single swipe item 80 dp wide, so the click listener below acts only
			// on index 0.
			@Override
			public void create(SwipeMenu menu)
			{
				// create "delete" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						MoboSDK.getInstance().getActivity().getApplicationContext());
				openItem.setBackground(ResourceHelper.getColorId("chat_delete_button_background"));
				// set width of an item (context)
				openItem.setWidth(ChatUtils.dpToPx(80));
				// set item icon
				openItem.setIcon(ResourceHelper.getDrawableId("sdk_mobo_ico_chat_delete"));
				// add to menu
				menu.addMenuItem(openItem);

			}
		};

		// set creator
		chatListView.setMenuCreator(creator);
		// Deleting requires both a network connection and a connected SmartfoxService; otherwise
		// the swipe does nothing. It lowers the unread counter, drops the group from the pending
		// ids, asks the server to delete the conversation, then removes the row and the group, its
		// messages and its room locally without waiting for the server reply.
		chatListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				// Kiểm tra xem người dùng có đang Online không
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
					if (index == 0)
						if (chatItems != null && chatItems.size() > 0)
						{
							ChatConversation chatItem = chatItems.get(position);

							String chatId = chatItem.getGroupId();

							String numberOfNewChat = ChatSettings.getInstance().getNumberOfChat();
							// Cập nhật lại số lượng tin nhắn cũ
							int accumulateNewChat = 0;
							// The unread-chat counter is stored as a string and, for an unread chat,
							// is decremented but never goes below zero: "3" becomes "2", "0" stays
							// "0". A non-numeric value makes parseInt throw.
							if (Integer.parseInt(numberOfNewChat) > 0)
								accumulateNewChat = Integer.parseInt(numberOfNewChat) - (chatItem.getIsRead() > 0 ? 1 : 0);

							ChatSettings.getInstance().setNumberOfChat(String.valueOf(accumulateNewChat));
							ChatSettings.getInstance().getPendingIds().remove(chatId);
							ChatPopupView.updateNotifyBadge();

							// Kept as a final reference so the asynchronous callback can still
							// read the conversation after chatItems.remove(position) below.
							final ChatConversation selected = chatItems.get(position);
							try
							{
								// Xoá chat system
								String converstationId = selected.getGroupId();

								if (selected.getIsAdmin() == 1 || ("2".equals(selected
										.getGroupId()) && "1".equals(selected.getGroupId())))
								{
									// Admin conversations are deleted on the server under the
									// group id joined to the user id, e.g. group "7" and user
									// "12345" become "7_12345".
									converstationId = selected.getGroupId() + "_"
											+ UserSession.getInstance().getUserId();
								}

								ChatApi.getInstance().deleteConversation(converstationId,
										new ResultListener<String>()
								{
									@Override
									public void onFail(String failMessage)
									{
										SdkLogger.getInstance().error("GameListChatView",
												"deleteAllSystemMessages onFail: " + failMessage);
									}

									@Override
									public void onSuccess(String successMessage)
									{
										// Khi xóa thành công, đánh dấu admin chat
										// là không còn hoạt động
										Message message = Message.GSON.fromJson(successMessage, Message.class);
										// Only a reply with code "1" for an admin conversation
										// marks that admin as not shown, which makes
										// loadRecentChats remove it on the next load.
										if ("1".equals(message.getCode()) && selected
												.getIsAdmin() == 1)
										{
											ChatDatabase.getInstance()
													.removeMembersByGroupId(selected.getGroupId());
											MoboAdmin admin = ChatDatabase.getInstance()
													.getAdmin(selected.getGroupId());
											admin.setIsShown(0);
											ChatDatabase.getInstance().putAdmin(admin);
										}
									}
								});

							}
							catch (Exception ex)
							{
								SdkLogger.getInstance().error("GameListChatView",
										"deleteAllSystemMessages error: " + ex.getMessage());
							}

							// Cập nhật lại thông tin trong list chat
							chatItems.remove(position);
							chatAdapter.refresh();

							try
							{
								ChatDatabase.getInstance().removeGroup(chatId);
								ChatDbHelper.deleteGroupMessages(chatId);
								ChatDatabase.getInstance().removeChatMessagesByGroupId(chatId);
								ChatDatabase.getInstance().removeRoom(chatId);
							}
							catch (Exception ex)
							{
								SdkLogger.getInstance().error("GameListChatView",
										"DB error: " + ex.getMessage());
							}

							// Once the last row is deleted, the empty panel replaces the list.
							if (chatItems.size() == 0)
								showEmptyState();
						}
						else
							showEmptyState();

				return false;
			}
		});

		// Needs a network connection. The index check also rejects the footer row, whose position
		// equals chatItems.size(), and logs it. An unread conversation lowers the counter by one
		// (never below 0), is marked read and is saved. Admin group "1" opens settings, "2" opens
		// the chat menu and any other admin group opens the admin chat; a private chat stores the
		// group id and the room's avatar and name in the session before the chat footer opens.
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// Kiểm tra kết nối mạng
				if (AppUtils.checkConn(getContext()))
				{
					if (index >= 0 && index < chatItems.size())
					{
						// Cached messages of other groups are purged before a new chat screen is
						// opened.
						ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

						ChatSessionManager.getInstance().setNoticeViewShown(false);
						ChatSessionManager.getInstance().setChatPopupShown(false);

						ChatConversation localGroup = chatItems.get(index);

						if (localGroup != null)
						{
							// Cập nhật lại unreadCount
							if (localGroup.getIsRead() > 0)
							{
								String numberOfNewChat = ChatSettings.getInstance().getNumberOfChat();
								// Cập nhật lại số lượng tin nhắn cũ
								int accumulateNewChat = 0;
								if (Integer.parseInt(numberOfNewChat) > 0)
									accumulateNewChat = Integer.parseInt(numberOfNewChat) - 1;

								ChatSettings.getInstance().setNumberOfChat(String.valueOf(accumulateNewChat));
								ChatSettings.getInstance().getPendingIds().remove(localGroup.getGroupId());

								localGroup.setIsRead(0);
								ChatDatabase.getInstance().putGroup(localGroup);
							}

							if (localGroup.getIsAdmin() == 1)
							{
								// Systems Chat
								if ("1".equals(localGroup.getGroupId())) // Setting
								{
									AppGuiManager.getInstance().showChatSettings();
								}
								else if ("2".equals(localGroup.getGroupId())) // Help
								{
									AppGuiManager.getInstance().showChatMenu();
								}
								else // Admin Chat
								{
									// Lưu Id admin
									ChatSessionManager.getInstance().setAdminId(localGroup.getGroupId());
									AppGuiManager.getInstance().showChatSticker();
								}

							}
							else
							{
								// Private Chat
								// Đoạn chat này đã tạo
								if (localGroup.getGroupId() != null && !"".equals(localGroup.getGroupId()))
									ChatSessionManager.getInstance().setGroupId(localGroup.getGroupId());

								GroupInfo room = ChatDatabase.getInstance().getRoom(localGroup.getGroupId());
								if (room != null)
								{
									if (room.getAvatar() != null && !room.getAvatar().isEmpty())
										ChatSessionManager.getInstance().setAvatar(room.getAvatar());
									if (room.getName() != null && !room.getName().isEmpty())
										ChatSessionManager.getInstance().setUserId(room.getName());
								}

								ChatPopupView.updateNotifyBadge();

								ChatSessionManager.getInstance().setNoticeViewShown(false);

								AppGuiManager.getInstance().showChatFooter();
							}
						}

					}
					else
					{
						SdkLogger.getInstance().error("GameListChatView",
								"Index error: " + index);
					}
				}
			}
		});

		// The swipe menu springs shut with a bounce when it closes.
		chatListView.setCloseInterpolator(new BounceInterpolator());

	}

	/**
	 * Each panel method sets every panel's visibility itself, so the result does not depend on
	 * which one ran before.
	 */
	private static void showEmptyState()
	{
		notMaintainLayout.setVisibility(VISIBLE);
		recentChatLayout.setVisibility(GONE);
		noMessageLayout.setVisibility(VISIBLE);
		updateRequiredLayout.setVisibility(GONE);
		maintenanceLayout.setVisibility(GONE);

		footerView.setVisibility(GONE);
	}

	private static void showChatListState()
	{
		notMaintainLayout.setVisibility(VISIBLE);
		recentChatLayout.setVisibility(VISIBLE);
		noMessageLayout.setVisibility(GONE);
		updateRequiredLayout.setVisibility(GONE);
		maintenanceLayout.setVisibility(GONE);

		footerView.setVisibility(VISIBLE);
	}

	/**
	 * Hides the whole normal content instead of individual panels, so the panel state under it is
	 * kept for when maintenance ends.
	 */
	private static void showMaintenanceState()
	{
		notMaintainLayout.setVisibility(GONE);
		maintenanceLayout.setVisibility(VISIBLE);

		maintenanceMessage = ChatSettings.getInstance().getMaintenanceMessage();

		if (maintenanceMessage != null && !maintenanceMessage.isEmpty())
			maintenanceText.setText(maintenanceMessage);
	}

	/**
	 * Each branch except the open-mobo link needs a network connection. Creating a chat also needs
	 * chat to be enabled; compose clears preselectMode and allowInvites before opening the same
	 * header screen, and add-friend opens chat view 0.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == createChatButton)
		{
			if (AppUtils.checkConn(getContext()))
			{
				if (ChatSettings.getInstance().isChatEnabled())
				{
					ChatSessionManager.getInstance().setNoticeViewShown(false);
					LayerMenuChatComposeMessage.preselectMode = false;
					AppGuiManager.getInstance().showChatHeader();
				}
			}
		}
		else if (v == composeImage)
		{
			if (AppUtils.checkConn(getContext()))
			{
				ChatSessionManager.getInstance().setChatPopupShown(false);
				ChatSessionManager.getInstance().setNoticeViewShown(false);

				LayerMenuChatComposeMessage.preselectMode = false;
				ChatAddFriendLayer.allowInvites = false;

				AppGuiManager.getInstance().showChatHeader();
			}
		}
		else if (v == addFriendImage)
		{
			if (AppUtils.checkConn(getContext()))
			{
				ChatSessionManager.getInstance().setChatPopupShown(false);
				ChatSessionManager.getInstance().setNoticeViewShown(false);

				AppGuiManager.getInstance().showChatView(0);
			}
		}
		else if (v == updateRequiredButton)
		{
			if (AppUtils.checkConn(getContext()))
				AppGuiManager.getInstance().showLayer(new ChatPopupView(MoboSDK.getInstance().getActivity(), 1));
		}
		else if (v == openMoboLayout)
			ChatUtils.openDefaultApp();

	}

	/**
	 * Repeats the constructor's checks for an already built view: banner, shown flag, maintenance
	 * and account level. The waiting dialog shown below is hidden by loadRecentChats or by the
	 * catch and error branches.
	 */
	public void refresh()
	{
		int accountLevel = 0;

		showConnectionStatus(ChatSettings.getInstance().getConnectionState());

		ChatSessionManager.getInstance().setNoticeViewShown(true);

		// Kiểm tra xem chat đang bảo trì hay không
		maintenanceMode = ChatSettings.getInstance().isMaintenance();

		if (maintenanceMode)
		{
			showMaintenanceState();
		}
		else
		{
			AppUtils.showWaitingDialog();

			// The level is parsed only after isNumeric accepts it, so a bad value leaves 0 without
			// an exception.
			if (ChatUtils.isNumeric(UserSession.getInstance().getLevel()))
				accountLevel = Integer.parseInt(UserSession.getInstance().getLevel());

			// Kiểm tra điều kiện để hiển thị cho người dùng
			if (UserSession.getInstance().isActive() && accountLevel == 2)
			{
				// With chat disabled, the banner is forced to the lost-connection state and, in
				// portrait, the icons are hidden.
				if (!ChatSettings.getInstance().isChatEnabled())
					showConnectionStatus(0);

				try
				{
					if (orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						if (!ChatSettings.getInstance().isChatEnabled())
						{
							composeImage.setVisibility(GONE);
							addFriendImage.setVisibility(GONE);
						}
						else
						{
							composeImage.setVisibility(VISIBLE);
							addFriendImage.setVisibility(VISIBLE);
						}

						// Registering the click listeners again replaces the old ones, so repeated
						// refreshes do not stack handlers.
						addFriendImage.setOnClickListener(this);
						composeImage.setOnClickListener(this);

					}

					// Any exception it raises is caught here, and the panel checks after it still
					// pick a state from whatever chatItems holds.
					loadRecentChats();
				}
				catch (Exception ex)
				{
					AppUtils.hideWatingDialog();

					ex.printStackTrace();

					SdkLogger.getInstance().error("GameListChatView",
							"initData Error: " + ex.getMessage());
				}

				if (chatItems != null && chatItems.size() > 0)
					showChatListState();
				else
					showEmptyState();

				if (orientation == Configuration.ORIENTATION_PORTRAIT)
					recentFooterLayout.setVisibility(VISIBLE);

				// Takes the same decision as the block above, so the panel shown depends only on
				// whether chatItems has entries.
				updateEmptyState();
			}
			else
			{
				AppUtils.hideWatingDialog();
				recentFooterLayout.setVisibility(GONE);
				showAccountLevelError();
			}

			// Kiểm tra setting Chat có đang bật hay không
			if (UserSession.getInstance().isActive()
					&& NotificationSettings.getInstance().isChat()
					&& "0".equals(ChatSettings.getInstance().getUploadContact()))
			{
			}
		}
	}
}
