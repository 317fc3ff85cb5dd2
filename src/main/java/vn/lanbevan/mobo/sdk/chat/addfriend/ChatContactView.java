/*
 * Shows a screen-sized layer listing chat groups fetched page by page from ChatApi, filtered by
 * the text in a search box, with a bar that reflects the chat connection state. The constructor
 * inflates the layout, finds the views, wires listeners, resets the data and requests page 0. Each
 * response either replaces or extends the static friendList, and the adapter is pointed at
 * filteredFriendList. Tapping an entry stores its id, avatar and name in ChatSessionManager and
 * makes sure ChatDatabase holds a room and a conversation for it before the chat footer is shown.
 * The lists, handlers and connection-bar views are static, so they are shared by every instance
 * and by the static showConnectionStatus.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.GroupComposeAdapter;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatFriend;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.sdk.chat.utils.XListView;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class ChatContactView extends LayerBase implements View.OnClickListener,
		AdapterView.OnItemClickListener, LoadMoreListViewFriend.OnLoadMoreListener,
		XListView.OnListListener {
	private static String TAG = "LayerMenuChatComposeMessageListGroup";
	private static Logger logger = new Logger(AppUtils.getSdkVersion());
	/**
	 * Assigned in findViews, so the static showConnectionStatus updates the bar of the most
	 * recently built instance.
	 */
	private static RelativeLayout connectionLayout;
	private static TextView connectionStatusText;

	private LinearLayout closeButton, backButton;
	private TextView titleText;

	private GroupComposeAdapter adapter;
	private XListView listView;
	private EditText searchInput;

	private static Handler loadMoreHandler, refreshHandler;
	/**
	 * friendList holds every loaded page; filteredFriendList is what the adapter shows and what
	 * onItemClick indexes into.
	 */
	private static List<ChatFriend> friendList, filteredFriendList;

	/**
	 * Cleared while a filter pass builds its list, so a nested afterTextChanged during that pass
	 * does nothing.
	 */
	private boolean searchEnabled;
	/**
	 * Index of the last page requested; 0 is the first page.
	 */
	private int pageIndex;
	/**
	 * If the first page returns fewer entries than this, load-more is turned off.
	 */
	private static int pageSize = 20;

	/**
	 * findViews must run before setListeners and initData because both use the views, and initData
	 * must run before loadFriends because the response callback writes through adapter and
	 * listView.
	 */
	public ChatContactView(final Context context) {
		super(context);
		logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());
		ChatSessionManager.getInstance().setGroupPageListShown(true);
		LayoutInflater inflater = LayoutInflater.from(context);

		parentView = inflater.inflate(ResourceHelper
				.getLayoutId("sdk_mobo_menu_chat_compose_list_group"), null);
		addView(parentView);

		resizeToScreen(parentView);
		findViews();
		setListeners();
		initData();
		loadFriends(0);
	}

	/**
	 * Does nothing unless the user session is active, and posts to the UI thread so any thread can
	 * call it. Status 0, 1 and 2 show the bar with the matching string resource, 3 hides it, and
	 * any other value leaves it as it is.
	 */
	public static void showConnectionStatus(final int status) {

		if (UserSession.getInstance().isActive()) {

			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					switch (status) {
					case 0:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance()
								.getActivity()
								.getResources()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_notify_lost_connection")));
						break;

					case 1:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance()
								.getActivity()
								.getResources()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_notify_connected")));
						break;

					case 2:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance()
								.getActivity()
								.getResources()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_notify_connecting")));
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
	 * Runs asynchronously. Only a response whose code is "1" is used: its data is RC4-decrypted
	 * with the session key and parsed as a list of ChatFriend. Empty decrypted data and failures
	 * change nothing.
	 */
	private void loadFriends(final int pageIndex) {

		try {
			ChatApi.getInstance().getGroupPage(pageIndex,
					new ResultListener<String>() {
						@Override
						public void onSuccess(String t) {

							try {
								ModelGameMessage info = Message.GSON.fromJson(
										t, ModelGameMessage.class);
								if ("1".equals(info.getCode())) {
									String response = info.getData();
									String data = SecurityUtils.decryptRC4(
											ChatSettings.getInstance()
													.getSessionKey(),
											response);

									if (!TextUtils.isEmpty(data)) {
										Type type = new TypeToken<List<ChatFriend>>() {
										}.getType();

										// Page 0 replaces the whole list; for example 12 results,
										// fewer than 20, turn load-more off.
										if (pageIndex == 0) {
											friendList = Message.GSON.fromJson(
													data, type);
											listView.setPullLoadEnable(true);

											if (friendList.size() < pageSize) {
												listView.setPullLoadEnable(false);
											}

										} else {
											// Later pages are appended, and the response's
											// last-page flag turns load-more off.
											if (pageIndex > 0) {
												List<ChatFriend> items = Message.GSON
														.fromJson(data, type);
												if (items != null) {
													friendList.addAll(items);
												}
												if (info.isLastPage()) {
													listView.setPullLoadEnable(false);
												}
											}
										}

										// The filtered list now aliases the full list, so any
										// search text is not reapplied after a load.
										filteredFriendList = friendList;
										adapter.updateItems(filteredFriendList);
									}
								}
							} catch (Exception e) {

							}

						}

						@Override
						public void onFail(String failString) {
						}
					});
		} catch (Exception exception) {
			logger.e(TAG, exception.getMessage());
		}
	}

	/**
	 * Centres the layer at 90% of the screen; on 1080x1920 it gives width 972, height 1728, x 54
	 * and y 96.
	 */
	private void resizeToScreen(View parentView) {

		AppUtils.applyFontToViews(parentView);

		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);

		int parentWidth = (int) (metrics.widthPixels * 0.9);
		int parentHeight = (int) (metrics.heightPixels * 0.9);
		int parentX = metrics.widthPixels / 2 - parentWidth / 2;
		int parentY = metrics.heightPixels / 2 - parentHeight / 2;

		AppGuiManager.getInstance().resizeLayer(parentX, parentY, parentWidth,
				parentHeight);

	}

	/**
	 * Resets both lists and pageIndex and binds a new adapter to a new empty list, so loaded pages
	 * are dropped; reloadData relies on this to request page 0.
	 */
	private void initData() {
		loadMoreHandler = new Handler();
		refreshHandler = new Handler();
		friendList = new ArrayList<ChatFriend>();
		filteredFriendList = new ArrayList<ChatFriend>();
		adapter = new GroupComposeAdapter(getContext(), friendList);
		searchEnabled = true;
		pageIndex = 0;
		listView.setAdapter(adapter);
	}

	private void findViews() {
		closeButton = (LinearLayout) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
		backButton = (LinearLayout) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
		titleText = (TextView) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
		searchInput = (EditText) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_menu_chat_compose_list_group_et_search"));
		listView = (XListView) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_menu_chat_compose_list_group_lv_grouplist"));
		// Looked up through this view rather than parentView; parentView is a child of it, so the
		// search still reaches it.
		connectionLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatusText = (TextView) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
	}

	private void setListeners() {

		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		// Starts enabled; loadFriends turns it off when no more pages are expected.
		listView.setPullLoadEnable(true);

		titleText.setText(MoboSDK
				.getInstance()
				.getActivity()
				.getString(
						ResourceHelper
								.getStringId("sdk_mobo_menu_chat_list_group_title")));

		// Needs the connection views that findViews has already assigned.
		updateConnectionStatus();

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (searchEnabled) {
					// Only the text after the last comma is used as the filter
					String constraint = s
							.toString()
							.substring(
									s.toString().lastIndexOf(",") + 1,
									s.toString().length());
					List<ChatFriend> filterList = new ArrayList<ChatFriend>();

					int textLength = constraint.length();

					// With a null friendList nothing is filtered and the shown list stays as it
					// was.
					if (friendList != null) {
						searchEnabled = false;
						for (ChatFriend friend : friendList) {
							// Entries with id "1" or "2" never appear in search results, though
							// they stay in the unfiltered list.
							if ("1".equals(friend.getId())
									|| "2".equals(friend.getId())) {
								continue;
							}

							// Null names are skipped, and so are names shorter than the
							// constraint, which could not contain it. An empty constraint matches
							// every non-null name.
							if (friend.getName() != null
									&& textLength <= friend.getName().length()) {
								if (friend
										.getName()
										.toLowerCase()
										.contains(
												constraint.toLowerCase())) {
									filterList.add(friend);
								}
							}
						}

						filteredFriendList = filterList;
						adapter.updateItems(filteredFriendList);
						searchEnabled = true;
					}
				}
			}
		});

	}

	/**
	 * Reads the stored connection state; state 1 also hides the bar again 2 seconds later by
	 * showing state 3. Values other than 0 to 3 and any exception leave the bar unchanged.
	 */
	private void updateConnectionStatus() {

		try {
			int status = ChatSettings.getInstance().getConnectionState();

			switch (status) {
			case 0:
				showConnectionStatus(status);
				break;

			case 1:
				showConnectionStatus(status);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showConnectionStatus(3);
					}
				}, 2000L);
				break;

			case 2:
				showConnectionStatus(status);
				break;

			case 3:
				showConnectionStatus(status);
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The superclass handles the click first and repeated quick clicks are ignored. Back hides the
	 * keyboard, marks the group page as not shown and returns to the chat header.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (AppUtils.isDoubleClick()) {
			return;
		}

		if (v == closeButton) {
			ChatUtils.clearShownScreens();
			closeButtonPressed();
		} else if (v == backButton) {
			if (ChatUtils.canAcceptText()) {
				ChatUtils.hideSoftInput(searchInput);
			}
			ChatSessionManager.getInstance().setGroupPageListShown(false);
			AppGuiManager.getInstance().showChatHeader();
		}
	}

	/**
	 * The tap is ignored unless the device has a network connection and SmartfoxService reports a
	 * connection.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Check network connection
		if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
			// Check if network is ok, but can't connect to chat server
			if (!SmartfoxService.isConnected()) {
				return;
			}
		} else {
			return;
		}

		if (parent == listView) {
			// The position is shifted by one before indexing, so position 0 never selects an
			// entry; position 3 selects index 2.
			int realPosition = position - 1;

			if (realPosition >= 0
					&& realPosition < filteredFriendList.size()) {
				ChatFriend fr = filteredFriendList.get(realPosition);
				// Empty or null fields leave the previous session values in place; the name is
				// stored through setUserId.
				if (fr.getId() != null && !fr.getId().isEmpty()) {
					ChatSessionManager.getInstance().setGroupId(fr.getId());
				}
				if (fr.getAvatar() != null && !fr.getAvatar().isEmpty()) {
					ChatSessionManager.getInstance().setAvatar(fr.getAvatar());
				}				
				if (fr.getName() != null && !fr.getName().isEmpty()) {
					ChatSessionManager.getInstance().setUserId(fr.getName());
				}
				
				// A room is created only when none exists for the id, so repeated taps do not
				// overwrite it; it is tagged with the current session id.
				if (ChatDatabase.getInstance().getRoom(fr.getId()) == null) {
					GroupInfo newRoom = new GroupInfo(
							System.currentTimeMillis(), fr.getId(),
							fr.getName(), fr.getAvatar(),
							1, 0, 1, 0, ChatSessionManager
									.getInstance().getSessionId());
					ChatDatabase.getInstance().putRoom(newRoom);
				}
				
				// Adds a placeholder conversation whose text is the no-message title, only when
				// none exists yet.
				if (ChatDatabase.getInstance().getGroup(fr.getId()) == null) {
					String defaultMessage = MoboSDK
							.getInstance()
							.getActivity()
							.getResources()
							.getString(
									ResourceHelper
											.getStringId("menu_chat_no_message_title"));
					ChatConversation conversation = new ChatConversation(
							System.currentTimeMillis(), fr.getId(),
							defaultMessage, System.currentTimeMillis(), 0, "",
							0);
					ChatDatabase.getInstance().putGroup(conversation);
				}

				ChatSessionManager.getInstance().setGroupPageListShown(false);
				AppGuiManager.getInstance().showChatFooter();
			}
		}
	}

	/**
	 * After 2 seconds it resets pageIndex and requests page 0. stopRefresh runs once the request
	 * is sent, not when the response arrives.
	 */
	@Override
	public void onRefresh() {
		refreshHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				pageIndex = 0;
				loadFriends(0);
				listView.stopRefresh();
			}
		}, 2000L);
	}

	/**
	 * After 2 seconds, and only while connected, it advances pageIndex and requests that page;
	 * otherwise pageIndex is kept, so the next attempt asks for the same page. stopLoadMore runs
	 * in either case.
	 */
	@Override
	public void onLoadMore() {
		loadMoreHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {

				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())
						&& SmartfoxService.isConnected()) {
					pageIndex++;
					Log.d(TAG, "Number of friend pages: " + pageIndex);
					loadFriends(pageIndex);
				}

				listView.stopLoadMore();
			}
		}, 2000L);
	}

	/**
	 * Because initData sets pageIndex to 0, this always reloads from page 0.
	 */
	public void reloadData() {
		showConnectionStatus(ChatSettings.getInstance().getConnectionState());
		ChatSessionManager.getInstance().setGroupPageListShown(true);
		initData();
		loadFriends(pageIndex);
	}

}
