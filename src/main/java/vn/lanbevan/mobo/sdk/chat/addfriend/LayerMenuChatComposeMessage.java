/*
 * Shows a friend picker that starts a one-to-one or group chat, with shortcut rows for the group
 * list and the GM chat. The constructor builds the views and then calls getGroupPageAndGMNumbers,
 * which fetches the group and GM counts and then loads friends, either page by page from the
 * server or from the local cache. The list is rebuilt into displayedItems (shortcut rows plus
 * friends) and filteredFriends (named friends only), and refreshAdapter picks which of the two the
 * adapter shows. Tapping friends toggles them into selectedIds, and the create button passes that
 * list to createChat. Almost all state is static and shared with static entry points called from
 * other classes (connection status, online status, group-creation errors, opening a chat), so a
 * layer must have been built before those are called.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.FriendAdapter;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.GroupCounter;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Layer for composing a new chat by picking friends from the friend list.
 */
public class LayerMenuChatComposeMessage extends LayerBase implements View.OnClickListener, LoadMoreListViewFriend.OnLoadMoreListener{
	final private static String TAG = "LayerMenuChatComposeMessage";
	/**
	 * Static and shared by every instance; its log domain URL is set again each time a layer is
	 * constructed.
	 */
	private static Logger logger = new Logger(AppUtils.getSdkVersion());
	/**
	 * Created in initFields on the constructing thread. It runs the delayed hiding of the
	 * connection bar and the delayed load-more request.
	 */
	private static Handler handler;
	/**
	 * Only used to compare against the size of the first page; the request itself passes the
	 * literal 10.
	 */
	private static int pageSize = 10;
	
	/**
	 * Read from the session in initFields. In preselect mode this friend is left out of the list
	 * and added to selectedIds only when the create button is pressed.
	 */
	private static String preselectedId = "";
	public static String pendingText = "";
	
	/**
	 * Holds one chip TextView per selected friend followed by searchEdit. Chip i matches
	 * selectedGroups i and selectedIds i, so the three must always change together.
	 */
	private static LinearLayout searchEditLayout;
	private static EditText searchEdit;
	private static LoadMoreListViewFriend friendList;
	private LinearLayout closeButton;
	private LinearLayout backButton;
	private static View headerSearch;
	private static RelativeLayout connectionLayout;
	private static TextView connectionStatus;
	private static LinearLayout noFriendLayout;
	private static LinearLayout noFriendSearchLayout;
	private TextView titleView;
	private RelativeLayout downloadLayout;
	/**
	 * Raw friend list from the server or the cache; page 0 replaces it and later pages append to
	 * it.
	 */
	public static List<ChatItem> friends;
	/**
	 * Friends that have a name, rebuilt by refreshAdapter; the search box replaces it with its
	 * matches. It is shown whenever something is selected or preselect mode is on.
	 */
	public static List<ChatItem> filteredFriends;
	/**
	 * Shortcut rows with ids "1" (groups) and "2" (GM) first, then every friend; shown when
	 * nothing is selected.
	 */
	public static List<ChatItem> displayedItems;
	private static Button createButton;
	private static FriendAdapter adapter;
	/**
	 * Parallel to selectedIds, index for index; it holds name-and-id copies used for the chips.
	 */
	private static List<ChatItem> selectedGroups;
	/**
	 * Page index of the last request; initFields resets it to 0 and onLoadMore increments it.
	 */
	private static int friendPage;
	/**
	 * The button's original label, captured before any "(n)" count is appended, so the count can
	 * be rebuilt from a clean base.
	 */
	private static String createButtonText;
	public static List<String> selectedIds;
	/**
	 * Number shown on the group shortcut row. It is only overwritten when the server returns a
	 * numeric value.
	 */
	private static int groupCount;
	/**
	 * Number shown on the GM shortcut row, capped at 1 when parsed.
	 */
	private static int gmCount;
	/**
	 * Re-entry guard for the text watcher. It is false while a filter pass runs, so text changes
	 * made during that pass are ignored.
	 */
	private boolean filterEnabled;
	public static boolean preselectMode = false;
	private String groupId;
	/**
	 * Result of the double-click check for the current click; true means the click is ignored.
	 */
	private boolean isProcessing = false;
	/**
	 * When true, createChat hides the emoticon panel and clears this flag.
	 */
	private boolean showPendingDialog = false;
	
	/**
	 * Instantiates the compose message layer.
	 *
	 * @param context the context
	 */
	public LayerMenuChatComposeMessage(Context context) {
		super(context);
		logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());
		// Marks the compose screen as shown in the session. Choosing a shortcut row, pressing back
		// or a failed create resets or restores this flag.
		ChatSessionManager.getInstance().setComposeShown(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the layout parameters come from addView on the next line.
		parentView = inflater.inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_compose_message"), null);
		addView(parentView);
		adjustLayerSize(parentView);
		
		// Order matters: initFields creates the lists and the adapter that initListeners attaches,
		// and the views must exist before the count request, whose callbacks touch friendList and
		// the empty-state layouts.
		initFields();
		initViews();
		initListeners();
		getGroupPageAndGMNumbers();
		// Added last, so the field setup above cannot trigger filtering.
		initSearchEventHandler();
	}
	
	/** Show the given list in the friend list view, keeping the scroll position
	* @param list items to show
	*/
	private static void refreshList(List<ChatItem> list) {
		// A null list is ignored and leaves the adapter unchanged.
		if (list != null) {
			adapter.updateList(list);
			// Re-selecting the first visible row after updateList keeps the list from jumping back
			// to the top. The pixel offset inside that row is not kept.
			int i = friendList.getFirstVisiblePosition();
			friendList.setSelection(i);
		}
	}
	
	/** Handle a click on an item of the friend list
	* @param position position of the item in list
	* @param list list the item belongs to
	*/
	private static void selectItem(int position, List<ChatItem> list) {
		// A null or empty list, or an out-of-range position (which is logged), changes nothing.
		if ((list != null) && (list.size() > 0)) {
			if (position >= 0 && position < list.size()) {
				
				String selectedFriendId = list.get(position).getId();
				String selectedFriendName = list.get(position).getFullName();
				ChatItem chat = list.get(position);
				
				// Id "1" is the groups shortcut row built in loadFriendPage and
				// getFriendListOffline; it leaves the compose screen for the chat media screen.
				if (chat.getId().equals("1")) {
					ChatSessionManager.getInstance().setComposeShown(false);
					AppGuiManager.getInstance().showChatMedia();
				} else if (chat.getId().equals("2")) {
					// Id "2" is the GM shortcut row; it starts a chat with the support user.
					ChatSessionManager.getInstance().setComposeShown(false);
					createGmChat();
				} else {					
					// A light copy holding only a name and an id is stored in selectedGroups. The
					// chip label falls back to the id when the name is null.
					ChatItem selectedFriend = new ChatItem();
					selectedFriend.setName(selectedFriendName);
					selectedFriend.setId(selectedFriendId);
					// First selection: the chip goes in at index 0, ahead of searchEdit.
					if (selectedIds.size() == 0) {
						chat.setChecked(true);
						selectedIds.add(selectedFriendId);
						selectedGroups.add(selectedFriend);
						addSelectedChip(selectedFriend.getName() == null ? selectedFriend.getId() : selectedFriend.getName(), 0);
					} else {
						// A linear scan over selectedIds decides whether this tap selects or
						// deselects.
						boolean isSelected = false;
						for (String selected : selectedIds) {
							isSelected = selected.equals(selectedFriendId) ? true : isSelected;
						}
						if (isSelected) {
							chat.setChecked(false);
							// The index must be read before the id is removed, because the same
							// index addresses selectedGroups and the chip. For example, with [a,
							// b, c], deselecting b gives index 1, so selectedGroups[1] and chip 1
							// are removed and searchEdit stays last.
							int indexRemove = selectedIds.indexOf(selectedFriendId);
							selectedIds.remove(selectedFriendId);
							selectedGroups.remove(indexRemove);
							searchEditLayout.removeViewAt(indexRemove);
						} else {
							selectedIds.add(selectedFriendId);
							selectedGroups.add(selectedFriend);
							// Appended at size-1, which is just before searchEdit, because the
							// number of chips always equals the number of selections.
							addSelectedChip(selectedFriend.getName() == null ? selectedFriend.getId() : selectedFriend.getName(), selectedGroups.size() - 1);							
							chat.setChecked(true);
						}
					}
					
					int listIndex = friendList.getFirstVisiblePosition();					
					View v = friendList.getChildAt(0);
					int offset = (v == null) ? 0 : v.getTop();
					// With any selection, or in preselect mode, the list switches to
					// filteredFriends without shortcut rows; otherwise the full displayedItems
					// list returns.
					if ((selectedIds != null && selectedIds.size() > 0) || preselectMode) {
						
						// Only reachable in preselect mode with nothing selected; the button stays
						// disabled because the preselected friend is added only at creation.
						if (selectedIds.size() == 0) {
							setInviteMessageEnable(false);
							createButton.setText(createButtonText);
						} else {
							setInviteMessageEnable(true);
							// The label shows the count, for example "Create(3)" for three
							// selected friends.
							createButton.setText(createButtonText + "(" + selectedIds.size() + ")");
						}
						
						// The session user id holds the friend's id only for exactly one selection
						// outside preselect mode; every other case clears it.
						if (selectedIds.size() == 1 && !preselectMode) {
							ChatSessionManager.getInstance().setUserId(selectedFriendId);
						} else {
							ChatSessionManager.getInstance().setUserId("");
						}
						
						// The hint is cleared because the chips now occupy the field.
						searchEdit.setHint("");
						refreshList(filteredFriends);
					} else {
						setInviteMessageEnable(false);
						createButton.setText(createButtonText);

						// Load-more is re-enabled only while the server has not reported the full
						// list.
						if (!ChatSettings.getInstance().isFullListFriend()) {
							friendList.setPullLoadEnable(true);
						}

						refreshList(displayedItems);
					}
					
					friendList.setSelectionFromTop(listIndex, offset);	
					
					// Clearing the text fires the text watcher, which refilters with an empty key
					// and refreshes the list again for the current mode.
					searchEdit.setText("");
				}
			} else {
				SdkLogger.getInstance().error(TAG, "index error: " + String.valueOf(position));
			}
		}
	}
	
	/** Open the chat screen with the given chat information
	* @param chatName name of the chat
	* @param groupId id of the chat group
	* @param avatar avatar of the chat
	* @param chatType type of the chat, ignored when negative
	*/
	public static void openChatWithInfo(final String chatName, final String groupId, final String avatar, final int chatType) {
		// Posted to the UI thread, so callers on network or service threads can use it. Each
		// argument is applied only when it is non-empty, or non-negative for chatType; otherwise
		// the previous session value stays.
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (avatar != null && !avatar.isEmpty()) {
					ChatSessionManager.getInstance().setAvatar(avatar);
				}
				
				if (groupId != null && !groupId.isEmpty()) {
					ChatSessionManager.getInstance().setGroupId(groupId);
				}
				
				if (chatName != null && !chatName.isEmpty()) {
					ChatSessionManager.getInstance().setUserId(chatName);
				}
				
				if (chatType >= 0) {
					ChatBroadcaster.chatType = chatType;
				}
				
				ChatSessionManager.getInstance().setNoticeViewShown(false);
				AppGuiManager.getInstance().showChatFooter();
			}
		});
	}
	
	/** Show the chat connection state in the status bar
	* @param status 0 lost connection, 1 connected, 2 connecting, 3 hide the bar
	*/
	public static void updateConnectionStatus(final int status) {
		// Does nothing while the user session is inactive. It uses the static views, so a layer
		// must already exist.
		if (UserSession.getInstance().isActive()) {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switch (status) {
					case 0:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
						// Lost connection also stops load-more paging.
						friendList.setPullLoadEnable(false);
						break;
						
					case 1:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
						// Reconnecting turns paging back on unless the full list is already
						// loaded; state 2 leaves paging as it is.
						if (!ChatSettings.getInstance().isFullListFriend()) {
							friendList.setPullLoadEnable(true);
						}
						break;
		
					case 2:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatus.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
						break;
						
					case 3:
						connectionLayout.setVisibility(View.GONE);
						break;
		
					default:
						break;
					}
				}
			});
		}
	}
	
	/**
	 * Load friend list from server
	 * @param page page index, 0 for the first page
	 */
	private static void loadFriendPage(final int page) {
		try {
			// Always asks for 10 items. A failure is only logged, so the current list stays on
			// screen.
			ChatApi.getInstance().getFriendList(page, 10, new ResultListener<String>() {
				@Override
				public void onFail(String error) {
					Log.e(TAG, "getFriendList Error: " + error);
				}

				@Override
				public void onSuccess(final String message) {
					try {
						ModelGameMessage response = Message.GSON.fromJson(message, ModelGameMessage.class);
						// The scroll position is read before the list is rebuilt and restored
						// after refreshAdapter.
						int position = friendList.getFirstVisiblePosition();
						
						if ("1".equals(response.getCode())) {
							// The server's last-page flag is stored as the full-list flag. The
							// payload is decrypted with the chat session key before it is parsed.
							ChatSettings.getInstance().setFullListFriend(response.isLastPage());
							String encryptedString = response.getData();
							String decryptedString = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), encryptedString);
							
							// An empty decrypted payload leaves the lists untouched; only the
							// full-list flag has changed.
							if (!TextUtils.isEmpty(decryptedString)) {
								Type listType = new TypeToken<List<ChatItem>>() {}.getType();	
								
								if (page == 0) {
									friends = Message.GSON.fromJson(decryptedString, listType);
									
									if (!ChatSettings.getInstance().isFullListFriend()) {
										friendList.setPullLoadEnable(true);
									}
										
									// A short first page ends paging even if the server did not
									// flag it as last; for example, 7 friends is fewer than 10, so
									// load-more turns off.
									if (friends.size() < pageSize) {
										friendList.setPullLoadEnable(false);
									}
								} else {
									// Later pages are appended, so friends accumulates over all
									// pages loaded so far.
									if (page > 0) {
										List<ChatItem> morePage = Message.GSON.fromJson(decryptedString, listType);
										friends.addAll(morePage);
										
										if (!ChatSettings.getInstance().isFullListFriend()) {
											friendList.setPullLoadEnable(true);
										}
											
										if (response.isLastPage()) {

											friendList.setPullLoadEnable(false);
										}
									}
								}
								
								// displayedItems is rebuilt from scratch on every page, in this
								// order: group row, GM row, then all friends. For example,
								// groupCount 3 with a support user gives "Groups (3)", "GM (1)",
								// then friend 1, friend 2, and so on.
								if (displayedItems == null) {
									displayedItems = new ArrayList<ChatItem>();
								} else {
									displayedItems.clear();
								}
							
								for (ChatItem user : friends) {
									// Every friend not yet in the local database is cached;
									// existing entries are not updated. Long.valueOf throws on a
									// non-numeric id, and the catch below ends the whole update.
									CachedFriend cachedFriend = ChatDatabase.getInstance().getUser(Long.valueOf(user.getId()));
									if (cachedFriend == null) {
										CachedFriend newUser = new CachedFriend(Long.valueOf(user.getId()), user.getFullName(), user.getAvatar(), user.getOnline(), 1, 0, ChatSessionManager.getInstance().getSessionId());
										ChatDatabase.getInstance().addUser(newUser);
									}
								}
								
								// Id "1" is the marker that selectItem and the text filter treat
								// as the groups shortcut.
								if (groupCount > 0) {
									ChatItem group = new ChatItem();
									group.setName(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_message_list_group_item")) + " (" + groupCount + ")");
									group.setOnline(1);
									group.setId("1");
									displayedItems.add(displayedItems.size(), group);
								}
								
								// The GM row appears whenever a support user is configured, even
								// when gmCount is 0.
								if (ChatSettings.getInstance().getSupportUser() != null) {
									ChatItem gm = new ChatItem();
									gm.setName(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_message_gm_item")) + " (" + gmCount + ")");
									gm.setOnline(1);
									gm.setId("2");
									displayedItems.add(displayedItems.size(), gm);
								}
								
								displayedItems.addAll(friends);
								// refreshAdapter rebuilds filteredFriends and installs a new
								// adapter before the scroll position is restored.
								refreshAdapter();
								friendList.setSelection(position);
							}
						} else if ("2".equals(response.getCode())) {
							if (friends != null && !friends.isEmpty()) {
								refreshAdapter();
								friendList.setSelection(position);
							} else {
								showNoFriend();
							}
						} else if ("-12".equals(response.getCode())) {
							logger.e(TAG, "Cannot find api F_FRIEND_LIST [Code = -12]");
							String errorTitle = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
							String errorButton = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
							String errorDescription = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_server_not_found_api"));
							
							AppGuiManager.getInstance().createOkDialog(errorDescription, errorTitle, errorButton).show();
						} else if ("-1000".equals(response.getCode())) {
							// Maintenance is only recorded in the settings here; createGmChat
							// reads the flag later.
							logger.e(TAG, "Server maintain [Code = -1000]");
							
							ChatSettings.getInstance().setMaintenance(true);
							ChatSettings.getInstance().setMaintenanceMessage(response.getMessage());
						} else {
							if (friends == null) {
								showNoFriend();
							}
						}
						
						// The waiting dialog is hidden after every response code here, and also in
						// the catch block.
						AppUtils.hideWatingDialog();
					} catch (Exception ex) {
						AppUtils.hideWatingDialog();
						Log.e(TAG, "getFriendList Error: " + ex.getMessage());
					}
				}
			});
		} catch (Exception ex) {
			AppUtils.hideWatingDialog();
			Log.e(TAG, "getFriendList Error: " + ex.getMessage());
		}
	}
	
	/**
	 * Get offline friend list
	 */
	private static void getFriendListOffline() {
		// Cache path, used once the server has reported the full list. An empty cache leaves the
		// current lists as they are.
		List<CachedFriend> offlineFriends = ChatDatabase.getInstance().getUsers();
		if (!offlineFriends.isEmpty()) {
			friends = ChatUtils.toChatUsers(offlineFriends);
			if (displayedItems == null) {
				displayedItems = new ArrayList<ChatItem>();
			} else {
				displayedItems.clear();
			}
			
			if (groupCount > 0) {
				ChatItem group = new ChatItem();
				group.setName(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_message_list_group_item")) + " (" + groupCount + ")");
				group.setOnline(1);
				group.setId("1");
				displayedItems.add(displayedItems.size(), group);
			}
			
			if (ChatSettings.getInstance().getSupportUser() != null) {
				ChatItem gm = new ChatItem();
				gm.setName(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_message_gm_item")) + " (" + gmCount + ")");
				gm.setOnline(1);
				gm.setId("2");
				displayedItems.add(displayedItems.size(), gm);
			}
			
			displayedItems.addAll(friends);
			refreshAdapter();
			// The view scrolls to the top and paging turns off, because every friend is already
			// local.
			friendList.setSelection(0);
			friendList.setPullLoadEnable(false);
		}
	}
	
	/**
	 * Get the group and GM counts, then load the friend list
	 */
	private static void getGroupPageAndGMNumbers() {
		try {
			// The waiting dialog opened here is closed by the friend-list load that follows, or by
			// the failure paths below.
			AppUtils.showWaitingDialog();
			ChatApi.getInstance().userCounter(1, new ResultListener<String>() {
				@Override
				public void onFail(String error) {
					// On failure the chain stops, and no friend list is loaded.
					AppUtils.hideWatingDialog();
					Log.e(TAG, "userCounter onFail");
				}

				@Override
				public void onSuccess(String message) {
					try {
						Message response = Message.GSON.fromJson(message, Message.class);
						if ("1".equals(response.getCode())) {
							String decryptStr = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), response.getData().toString());
							GroupCounter userCounterResponse = Message.GSON.fromJson(decryptStr, GroupCounter.class);
							
							if (userCounterResponse != null) {
								// Each count is replaced only when the value is present and
								// numeric; otherwise the previous static value stays.
								if (userCounterResponse.getTotalGroupPage() != null && !userCounterResponse.getTotalGroupPage().isEmpty() && ChatUtils.isNumeric(userCounterResponse.getTotalGroupPage())) {
									groupCount = Integer.parseInt(userCounterResponse.getTotalGroupPage());
								}
								
								if (userCounterResponse.getTotalGm() != null && !userCounterResponse.getTotalGm().isEmpty() && ChatUtils.isNumeric(userCounterResponse.getTotalGm())) {
									gmCount = Integer.parseInt(userCounterResponse.getTotalGm());
									
									// Any GM total above 1 is shown as 1; for example, "4" becomes
									// 1.
									if (gmCount > 1) {
										gmCount = 1;
									}
								}
							}
						}
					} catch (Exception ex) {
						AppUtils.hideWatingDialog();
						Log.e(TAG, "userCounter Eror: " + ex.getMessage());
					}
					
					// This runs after a success response whatever the parse outcome, so the friend
					// list still loads with the current counts.
					if (ChatSettings.getInstance().isFullListFriend()) {
						getFriendListOffline();
					} else {
						loadFriendPage(friendPage);
					}
				}
			});
		} catch (Exception ex) {
			AppUtils.hideWatingDialog();
			Log.e(TAG, "userCounter Eror: " + ex.getMessage());
		}
	}
	
	/**
	 * Show create group chat error
	 * @param resultCode result code of the group creation
	 * @param userIds ids of the blocked users, separated by ";"
	 */
	public static void showCreateGroupError(final int resultCode, final String userIds) {
		// Runs on the UI thread. Codes 0, -1 and -3 show plain OK dialogs, 1 shows a two-button
		// dialog whose buttons both just dismiss it, 2 lists the users who were left out, and -2
		// resets the selection on OK. Any other code does nothing.
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (resultCode) {
					case 0:
						AppGuiManager.getInstance().showOKDialog(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_create_group_error_code_0")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("common_title_ok")));
						break;
					case 1:
						AppGuiManager.getInstance().ShowActionDiaLog(
								MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), 
								MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_add_user_content_error_network")), 
								MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")), 
								MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button_try_again")), 
								new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AppGuiManager.dialog.dismiss();
							}
						}, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AppGuiManager.dialog.dismiss();
							}
						});
						
						break;
					case 2:
						// userIds is split on ";". For example, "12;34" looks up both ids in the
						// cache and builds "Ann, Bob, " from the stored names. Ids not in the
						// cache are skipped, and a non-numeric id throws.
						List<String> listUserId = Arrays.asList(userIds.split(";"));
						String listUser = "";
						
						for(String userId : listUserId) {
							CachedFriend cachedFriend = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
							if (cachedFriend != null) {
								listUser += cachedFriend.getName() + ", ";
							}
						}
						
						// Strip the trailing ", "
						if (listUser.length() >= 2) {
							listUser = listUser.substring(0, listUser.length() - 2);
						}
						AppGuiManager.getInstance().ShowForceActionDiaLog(
								MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), 
								"Error code: " + resultCode + ": Create group chat successful but" + listUser + " have not add to group because is blocked.", 
								MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("common_title_ok")), 
								new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Creation succeeded, so confirming moves on to the chat footer
								// instead of staying on this screen.
								ChatSessionManager.getInstance().setNoticeViewShown(false);
								AppGuiManager.getInstance().showChatFooter();
							}
						});
						break;
					case -1:
						AppGuiManager.getInstance().showOKDialog(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_create_group_error_code_1")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("common_title_ok")));
						break;
					case -2:
						AppGuiManager.getInstance().showDialogOk(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_create_group_error_code_2")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("common_title_ok")), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								AppGuiManager.dialog.dismiss();
								// Selections, chips, hint and button are cleared like a reset, but
								// the friend lists are kept, and the counts and friends are then
								// reloaded.
								selectedGroups.clear();
								
								if (searchEdit.getText().toString().length() > 0) {
									searchEdit.setText("");
								}
								
								searchEdit.setHint(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_friend_search_hint")));
								
								if (selectedIds != null) {
									selectedIds.clear();
								}
								
								if (searchEditLayout != null) {
									searchEditLayout.removeAllViews();
									searchEditLayout.addView(searchEdit);
								}
								
								if (createButton != null) {
									createButton.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_message_button")));
									createButton.setEnabled(false);
								}
									
								getGroupPageAndGMNumbers();
							}
						});
						break;
					case -3:
						AppGuiManager.getInstance().showOKDialog(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_create_group_error_code_3")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")), MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("common_title_ok")));
						break;
	
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * Apply font, set screen size for layer
	 * @param parentView root view of the layer
	 */
	private void adjustLayerSize(View parentView) {
		// Applies the font before the size is computed, so text in the inflated tree is styled
		// from the start.
		AppUtils.applyFontToViews(parentView);
		
		// Update layer size and position.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The layer takes 90% of each screen dimension and is centred. For example, 1080x1920
		// gives w=972, h=1728, l=540-486=54 and t=960-864=96.
		int w = (int)(displaymetrics.widthPixels * 0.9);
		int h = (int)(displaymetrics.heightPixels * 0.9);
		int l = (displaymetrics.widthPixels / 2) - (w / 2);
		int t = (displaymetrics.heightPixels / 2) - (h / 2);
		AppGuiManager.getInstance().resizeLayer(l, t, w, h);
	}
	
	private static void setInviteMessageEnable(final boolean isActive) {
		if (isActive) {
			createButton.setEnabled(true);
		} else {
			createButton.setEnabled(false);
		}
	}
	
	private void initFields() {
		// The Handler binds to the looper of the constructing thread, which is where the delayed
		// runnables run.
		handler = new Handler();
		selectedIds = new ArrayList<String>();
		friends = new ArrayList<ChatItem>();
		selectedGroups = new ArrayList<ChatItem>();
		filteredFriends = new ArrayList<ChatItem>();
		displayedItems = new ArrayList<ChatItem>();
		// The adapter is first backed by the empty friends list; refreshAdapter later replaces it.
		adapter = new FriendAdapter(getContext(), friends);
		
		preselectedId = ChatSessionManager.getInstance().getSelectedUserId();
		// Paging restarts from the first page.
		friendPage = 0;
		filterEnabled = true;
	}
	
	private void initViews() {
		closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
		backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
		noFriendLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_ll_nofriend"));
		noFriendSearchLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_ll_nofriend_search"));
		downloadLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_rl_mobo_download"));
		searchEditLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_ll_search_edittext"));
		headerSearch = (View) parentView.findViewById(ResourceHelper.getIdId("headerChatSearch"));
		titleView = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
		createButton = (Button) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_btn_create"));
		searchEdit = (EditText) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_et_search"));
		friendList = (LoadMoreListViewFriend) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_lv_friendlist"));
		// Looked up through the layer itself instead of parentView; the search still finds them,
		// because parentView is already a child of this layer.
		connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatus = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
	}
	
	private void initListeners() {
		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
		createButton.setOnClickListener(this);
		
		friendList.setPullListViewListener(this);
		// Paging starts enabled; the load and connection callbacks switch it off when needed.
		friendList.setPullLoadEnable(true);
		setInviteMessageEnable(false);
		searchEdit.setHint(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_friend_search_hint")));
		titleView.setText(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_message_title")));
		// Read before any count suffix is added.
		createButtonText = createButton.getText().toString();
		friendList.setAdapter(adapter);
		
		refreshConnectionState();
	}
	
	/**
	 * Refresh connection status
	 */
	private void refreshConnectionState() {
		try {
			// Connected shows the bar for 2 seconds and then hides it with state 3. Any exception
			// here is swallowed.
			switch (ChatSettings.getInstance().getConnectionState()) {
				case 0:
					updateConnectionStatus(0);
					break;
	
				case 1:
					updateConnectionStatus(1);
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateConnectionStatus(3);
						}
					}, 2000L);
					break;
	
				case 2:
					updateConnectionStatus(2);
					break;
	
				case 3:
					updateConnectionStatus(3);
					break;
	
				default:	
					break;
			}
		} catch (Exception ex) {
			
		}
	}
	
	/** Update the online status of a friend and refresh the shown list
	* @param userId id of the friend
	* @param isOnline new online status
	*/
	public static void updateOnlineStatus(final String userId, final int isOnline) {
		try {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					// This probe item carries only an id, so the contains and indexOf calls depend
					// on ChatItem equality. The matching object in friends is updated, and the
					// shown lists hold those same objects.
					ChatItem chatItem = new ChatItem();
					chatItem.setId(userId);
					List<ChatItem> j;
					if (selectedIds.size() > 0 || preselectMode) {
						j = filteredFriends;
					} else {
						j = displayedItems;
					}
					
					if (j.contains(chatItem)) {
						int index = friends.indexOf(chatItem);
						friends.get(index).setIsOnline(String.valueOf(isOnline));
					}
					refreshList(j);
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, "updateOnlineStatus Error: " + ex.getMessage());
		}
	}
	
	/** Text change event handler 
	*/
	private void initSearchEventHandler() {
		// Only afterTextChanged acts; the other two callbacks are empty.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (filterEnabled) {
					// Only the text after the last comma is the search key. For example, "ann, bo"
					// gives " bo", leading space included.
					String searchKey = s.toString().substring(s.toString().lastIndexOf(",") + 1);

					// Create new data list
					ArrayList<ChatItem> filterList = new ArrayList<ChatItem>();
					int textLength = searchKey.length();

					if (friends == null) {
						return;
					}

					// Filtering runs with the guard off, so text changes made inside this pass do
					// not start another one.
					filterEnabled = false;
					for (ChatItem user : friends) {
						if ((!"1".equals(user.getId())) && (!"2".equals(user.getId()))) {
							// Matching is a case-insensitive substring test on the full name, and
							// friends without a full name never match. An empty key matches every
							// named friend.
							if ((user.getFullName() != null) && ((textLength <= user.getFullName().length()) && (user.getFullName().toLowerCase()).contains(searchKey.toLowerCase()))) {
								filterList.add(user);
							}
						}
					}

					// filteredFriends is replaced with a new list here, so an adapter built
					// earlier over the old list no longer sees it.
					filteredFriends = filterList;
					
					if (filteredFriends == null || filteredFriends.size() == 0) {
						showNoSearchResult();
					} else {
						showFriendList();
						
						// With empty text, the list for the current mode comes back and paging may
						// resume.
						if ("".equals(s.toString()) || s.toString().isEmpty()) {
							if (selectedIds.size() > 0 || preselectMode) {
								refreshList(filteredFriends);
							} else {
								refreshList(displayedItems);
							}
							
							if (!ChatSettings.getInstance().isFullListFriend()) {
								friendList.setPullLoadEnable(true);
							}
						} else {
							// A non-empty search filters only the loaded friends, so paging stays
							// off while a search is active.
							friendList.setPullLoadEnable(false);
							refreshList(filteredFriends);
						}
					}

					filterEnabled = true;
				}
			}
		});
	}


	/**
	 * Keeps friends with either name set, removes the preselected friend from both lists when in
	 * preselect mode, and replaces the adapter. It does not touch displayedItems.
	 */
	private static void refreshAdapter() {
		filteredFriends.clear();
		
		if (friends != null) {
			for (ChatItem user : friends) {
				if (user.getFullName() != null || user.getName() != null) {
					filteredFriends.add(user);
				}
			}
			
			if (preselectMode && preselectedId != null && !preselectedId.isEmpty()) {
				// The preselected friend is rebuilt from the cache and removed by ChatItem
				// equality. Long.valueOf throws if the id is not numeric.
				CachedFriend cachedFriend = ChatDatabase.getInstance().getUser(Long.valueOf(preselectedId));
				ChatItem item = null;
				
				if (cachedFriend != null) {
					item = new ChatItem();
					item.setId(String.valueOf(cachedFriend.getId()));
					item.setFullName(cachedFriend.getName());
					item.setAvatar(cachedFriend.getAvatar());
					item.setIsFriend(String.valueOf(cachedFriend.getIsFriend()));
					item.setIsOnline(String.valueOf(cachedFriend.getIsOnline()));
					
					filteredFriends.remove(item);
					friends.remove(item);
				}
			}
			
			if (friends == null || friends.size() == 0) {
				showNoFriend();
			} else {
				showFriendList();
				
				if (selectedIds.size() > 0 || preselectMode) {
					// A new adapter is built over whichever list the current mode shows, the same
					// rule selectItem applies.
					adapter = new FriendAdapter(MoboSDK.getInstance().getActivity(), filteredFriends);
				} else {
					adapter = new FriendAdapter(MoboSDK.getInstance().getActivity(), displayedItems);
				}
				
				friendList.setAdapter(adapter);
			}
			
			// Reattached on every refresh. Any non-empty search text also routes clicks to
			// filteredFriends, because the list then shows search results.
			friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
					if (selectedIds.size() > 0 || searchEdit.getText().length() > 0 || preselectMode) {
						selectItem(position, filteredFriends);
					} else {
						selectItem(position, displayedItems);
					}
				}
			});
		}
	}
	
	/** Show no friend layout */
	private static void showNoFriend() {
		friendList.setVisibility(View.GONE);
		headerSearch.setVisibility(View.GONE);
		noFriendLayout.setVisibility(View.VISIBLE);
		noFriendSearchLayout.setVisibility(View.GONE);
	}

	/** Show friend list & hide no friend view */
	private static void showFriendList() {
		friendList.setVisibility(View.VISIBLE);
		headerSearch.setVisibility(View.VISIBLE);
		noFriendLayout.setVisibility(View.GONE);
		noFriendSearchLayout.setVisibility(View.GONE);
	}
	
	/** Show no search result view */
	private static void showNoSearchResult() {
		// The search header stays visible so the query can still be edited.
		noFriendSearchLayout.setVisibility(View.VISIBLE);
		friendList.setVisibility(View.GONE);
		headerSearch.setVisibility(View.VISIBLE);
		noFriendLayout.setVisibility(View.GONE);
	}

	/**
	 * One selection makes a one-to-one chat whose group id comes from this user's id and the
	 * friend's id. If that room is already cached, it opens directly as chat type 0 with the room
	 * name as the session user id; otherwise the server is asked to create it. More selections
	 * always create a new group.
	 */
	private void createChat() {		
		try {
			if (selectedIds.size() == 1) {
				Log.d(TAG, "Go into chat 1-1");
				
				groupId = ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), selectedIds.get(0));
				if (ChatDatabase.getInstance().getRoom(groupId) == null) {
					Log.d(TAG, "Go into chat 1-1 : create group in case not exist in recent get from DB");
					
					SmartfoxService.createGroup(selectedIds);
				} else {
					Log.d(TAG, "Go into chat 1-1 : create group in case exist in recent get from DB");
					
					GroupInfo group = ChatDatabase.getInstance().getRoom(groupId);
					ChatSessionManager.getInstance().setGroupId(groupId);
					ChatSessionManager.getInstance().setUserId(group.getName());
					ChatBroadcaster.chatType = 0;
					AppGuiManager.getInstance().showChatFooter();
				}
			} else {
				Log.d(TAG, "Go into chat 1-n");
				
				SmartfoxService.createGroup(selectedIds);
			}
			
			if (showPendingDialog) {
				AppGuiManager.getInstance().hideEmoticons();
				showPendingDialog = false;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Create group error: " + ex.getMessage());
			
			// On an exception the compose screen stays marked as shown, and the selection ids and
			// the button label are cleared.
			ChatSessionManager.getInstance().setComposeShown(true);
			selectedIds.clear();
			createButton.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_message_button")));
		}
	}
	
	/**
	 * Needs a configured support user. An empty GM id only moves on to the chat footer when
	 * maintenance is flagged; without a support user nothing happens.
	 */
	public static void createGmChat() {
		List<String> list = new ArrayList<String>();
		
		if (ChatSettings.getInstance().getSupportUser() != null) {
			String gmId = ChatSettings.getInstance().getSupportUser().getId();
			
			if (gmId != null && !gmId.isEmpty()) {
				list.add(gmId);
				SmartfoxService.createGroup(list);
				ChatSessionManager.getInstance().setChatPopupShown(false);
			} else {
				if (ChatSettings.getInstance().isMaintenance()) {
					ChatSessionManager.getInstance().setChatPopupShown(false);
					AppGuiManager.getInstance().showChatFooter();
				}
			}
		}
	}
	
	/**
	 * The chip text ends with ", " so the chips read as a comma-separated list ahead of the search
	 * box; index controls its position.
	 */
	private static void addSelectedChip(String username, int index){
        TextView chip = new TextView(MoboSDK.getInstance().getActivity());
        chip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        chip.setSingleLine(true);
        chip.setTextSize(16);
        chip.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(ResourceHelper.getColorId("chat_search_input_blue")));
        chip.setText(username + ", ");
        chip.setPadding(5, 0, 0, 0);
        searchEditLayout.addView(chip, index);
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// A rapid second click is detected here and ignored.
		isProcessing = AppUtils.isDoubleClick();
		
		if (!isProcessing) {
			if (v == closeButton) {
				ChatUtils.clearShownScreens();
				closeButtonPressed();
			} else if (v == backButton) {
				// Back returns to the status screen in preselect mode; otherwise it hides the
				// keyboard, clears the compose flag and shows loading view 1.
				if (preselectMode) {
					AppGuiManager.getInstance().showChatStatus();
				} else {
					if (ChatUtils.canAcceptText()) {
						ChatUtils.hideSoftInput(searchEdit);
					}
					ChatSessionManager.getInstance().setComposeShown(false);
					AppGuiManager.getInstance().showLoadingView(1);
				}
			} else if (v == createButton) {
				// Disabled at once so a second tap cannot create a duplicate chat. It stays
				// disabled when offline until a later selection change or reset enables it again.
				createButton.setEnabled(false);
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
					if (ChatUtils.canAcceptText()) {
						ChatUtils.hideSoftInput(searchEdit);
					}

					if (preselectMode && preselectedId != null && !preselectedId.isEmpty()) {
						// The preselected friend joins only at creation, so it never gets a chip
						// or a count on the button.
						selectedIds.add(preselectedId);
					}
					
					createChat();
				}
			} else if (v == downloadLayout) {
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
					ChatUtils.openDefaultApp();
				}
			}
		}
	}

	@Override
	public void onLoadMore() {
		// Waits 2 seconds before loading. The page number advances only when connected, so an
		// offline attempt retries the same page later; stopLoadMore always runs.
		handler.postDelayed(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
					friendPage += 1;
					Log.d(TAG, "Number of friend pages: " + friendPage);
					loadFriendPage(friendPage);
				}
				
				friendList.stopLoadMore();
			}
		}, 2000);
	}
	
	public void reset() {
		updateConnectionStatus(ChatSettings.getInstance().getConnectionState());
		ChatSessionManager.getInstance().setComposeShown(true);
		// initFields swaps in new empty lists and a new adapter and resets the page to 0 before
		// the views are cleared and the data reloads.
		initFields();
		
		// Clearing the text fires the text watcher, which is harmless here because the friend list
		// is empty.
		if (searchEdit.getText().toString().length() > 0) {
			searchEdit.setText("");
		}
		
		searchEdit.setHint(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("menu_chat_compose_friend_search_hint")));
		
		if (selectedIds != null) {
			selectedIds.clear();
		}
		
		if (searchEditLayout != null) {
			searchEditLayout.removeAllViews();
			searchEditLayout.addView(searchEdit);
		}
		
		if (friends != null) {
			friends.clear();
		}
		
		if (filteredFriends != null) {
			filteredFriends.clear();
		}
		
		if (displayedItems != null) {
			displayedItems.clear();
		}
		
		if (createButton != null) {
			createButton.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_message_button")));
			createButton.setEnabled(false);
		}
		
		// Reloads the counts, then the friend list, just as the constructor does.
		getGroupPageAndGMNumbers();
	}
}
