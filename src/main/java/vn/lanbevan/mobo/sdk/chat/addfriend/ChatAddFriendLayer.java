/*
 * Shows a friend picker layer: it loads the user's friends, lets the user tick some by tapping,
 * and sends the ticked ids to the current chat group through SmartfoxService. The constructor
 * inflates and sizes the layout, resets the shared lists, binds views and listeners, then fills
 * the list either from the local ChatDatabase cache or from page 0 of ChatApi, and only then
 * attaches the search watcher. Loaded friends live in friends; filteredFriends is what the adapter
 * shows and what tap positions index. selectedIds, selectedItems and the chip views in
 * selectedContainer are kept at matching positions. Static methods let other code push connection
 * state and add-user results onto the views of the most recently built layer.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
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
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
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
 * Handles clicks on its own header and action buttons and the list's load-more callback. Most
 * fields are static, so each new instance overwrites the views and lists that the static entry
 * points use.
 */
public class ChatAddFriendLayer extends LayerBase implements View.OnClickListener,
		LoadMoreListViewFriend.OnLoadMoreListener {

	private Activity mActivity;

	/**
	 * Number of friends asked for per page; a page 0 shorter than this turns pull-to-load off.
	 */
	private static int pageSize = 10;

	/**
	 * Set from AppUtils.isDoubleClick on each click; when true the click is ignored.
	 */
	private boolean inProgress = false;
	private static String TAG = "LayerMenuChatSettingAddFriend";

	private static LinearLayout closeButton;
	private static LinearLayout backButton;
	private static LinearLayout selectedContainer;

	private EditText searchEdit;
	private TextView titleView;
	private Button createButton;
	private Button addFriendButton;

	private static LinearLayout noFriendLayout;

	private static RelativeLayout connectionLayout;
	private static TextView connectionStatus;

	private static LoadMoreListViewFriend friendListView;
	private static FriendAdapter friendAdapter;
	/**
	 * Full loaded friend list, replaced by page 0 and appended to by later pages.
	 */
	private static List<ChatItem> friends;
	/**
	 * List backing the adapter and the item-click positions; it holds only friends with a full
	 * name or a name.
	 */
	private static List<ChatItem> filteredFriends;
	/**
	 * Parallel to selectedIds: entry i here, id i there and chip view i in selectedContainer
	 * describe the same pick.
	 */
	private static List<ChatItem> selectedItems;
	public static List<String> selectedIds;
	/**
	 * Built on each create click as presetIds followed by selectedIds.
	 */
	public static List<String> targetIds;

	/**
	 * Read but not assigned here; when non-empty, matching cached friends are dropped from friends
	 * after each load.
	 */
	public static List<String> presetIds;

	private String createButtonText;

	/**
	 * Zero-based page index, reset to 0 by initState and resetLayer and advanced by onLoadMore or
	 * by loadFriendPage when presets empty a page.
	 */
	private static int friendPage;
	public static boolean allowInvites = false;
	
	private static Handler handler;
	private static LinearLayout searchLayout;

	private static Logger logger = new Logger(AppUtils.getSdkVersion());

	/**
	 * Gate for the search watcher: cleared while a filter pass rebuilds the list so that
	 * re-entrant text changes return at once.
	 */
	private boolean filtering;

	public ChatAddFriendLayer(Context context) {
		super(context);

		logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());

		// Marks the layer as shown; close, back, hideAddFriendLayer and the OK button of reply
		// code 2 clear it again.
		ChatSessionManager.getInstance().setAddFriendShown(true);

		parentView = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId("sdk_mobo_menu_chat_setting_add_friend"), null);

		addView(parentView);
		// Applies the SDK font and resizes the layer to 90% of the screen, centred.
		sizeLayer(parentView);

		// Order matters: initState creates the lists and the Handler that setupListeners needs
		// through initConnectionState, and bindViews must fill the view fields before
		// setupListeners uses them.
		initState();
		bindViews();
		setupListeners();

		// In full-list mode the whole list comes from the local cache with no paging; otherwise
		// page 0 (friendPage was just reset) is fetched from the server.
		if (ChatSettings.getInstance().isFullListFriend()) {
			getFriendListOffline();
		} else {
			loadFriendPage(friendPage);
		}

		addSearchWatcher();
	}

	/**
	 * Pushes the list into the adapter and keeps the scroll position. Pull-to-load is enabled only
	 * when the list is as long as friends, i.e. no search narrows it, and never in full-list mode.
	 * Example: 20 friends with a filter leaving 3 turns it off; clearing the filter back to 20
	 * turns it on again.
	 */
	private static void updateFriendList(List<ChatItem> list) {

		friendAdapter.updateList(list);

		int index = friendListView.getFirstVisiblePosition();
		friendListView.setSelection(index);
		friendListView.smoothScrollToPosition(index);

		if (list.size() == friends.size()) {
			if (!ChatSettings.getInstance().isFullListFriend()) {
				friendListView.setPullLoadEnable(true);
			}
		} else {
			friendListView.setPullLoadEnable(false);
		}
	}

	/**
	 * Toggles one friend in or out of the selection and updates the chips, the create button label
	 * and the list. Out-of-range indexes are logged; null or empty lists are ignored.
	 */
	private void selectFriend(int index, List<ChatItem> list) {

		if (list == null || list.size() <= 0) {
			return;
		}
		if (index >= 0 && index < list.size()) {
			String id = list.get(index).getId();
			String name = list.get(index).getFullName();

			ChatItem chatItem = list.get(index);
			// The chip item carries only id and name, with the name taken from the full name; when
			// that is null the chip shows the id instead.
			ChatItem selectedItem = new ChatItem();
			selectedItem.setName(name);
			selectedItem.setId(id);

			// The first pick goes to chip index 0 and marks the tapped row checked.
			if (selectedIds.size() == 0) {
				selectedIds.add(id);
				selectedItems.add(selectedItem);
				addSelectedChip(selectedItem.getName() == null ? selectedItem
						.getId() : selectedItem.getName(), 0);
				chatItem.setChecked(true);
			} else {
				// Linear scan by string equality, so tapping an already selected id removes it
				// instead of adding a duplicate.
				boolean alreadySelected = false;
				for (String i : selectedIds) {
					if (i.equals(id)) {
						alreadySelected = true;
					}
				}
				if (alreadySelected) {
					// The position is looked up before removal because the same position must be
					// cut from selectedItems and from the chip views. Example: picks [a, b, c],
					// tapping b removes index 1 from all three.
					int itemIndex = selectedIds.indexOf(id);
					selectedIds.remove(id);
					chatItem.setChecked(false);
					selectedItems.remove(itemIndex);
					selectedContainer.removeViewAt(itemIndex);
				} else {
					selectedIds.add(id);
					chatItem.setChecked(true);
					selectedItems.add(selectedItem);
					// New chips go at index size-1. Chips are always inserted at or below the
					// current chip count, so they stay in front of any other child such as the
					// search box.
					addSelectedChip(selectedItem.getName() == null ? selectedItem
							.getId() : selectedItem.getName(),
							selectedItems.size() - 1);
				}
			}

			// Re-sends the list to the adapter so the changed checked flag is drawn.
			updateFriendList(list);

			int index1 = friendListView.getFirstVisiblePosition();
			friendListView.setSelection(index1);

			if (selectedIds != null && selectedIds.size() > 0) {
				setBtnAddEnable(true);
				// Shows the count after the base label captured in setupListeners, e.g. base text
				// plus "(2)" for two picks; the hint is cleared once anything is picked.
				createButton.setText(createButtonText + "("
						+ selectedIds.size() + ")");
				searchEdit.setHint("");
			} else {
				setBtnAddEnable(false);
				createButton.setText(createButtonText);
			}

			if (chatItem.isChecked()) {
				// A row that ends up checked gets its online value set to "1"; unchecking leaves
				// it unchanged.
				chatItem.setIsOnline("1");
			}

			// Clearing the text fires the watcher; an empty query matches every named friend, so
			// filteredFriends is replaced by the full named list.
			searchEdit.setText("");
		} else {
			SdkLogger.getInstance().error(TAG, "index error: " + index);
		}
	}

	/**
	 * Shows the connection banner for state 0 (lost), 1 (connected) or 2 (connecting) and hides it
	 * for 3; other values do nothing. It does nothing when no user is logged in, and it posts to
	 * the UI thread so it can be called from any thread.
	 */
	public static void showConnectionState(final int state) {
		if (!UserSession.getInstance().isLoggedIn()) {
			return;
		}
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (state) {
				case 0:
					connectionLayout.setVisibility(View.VISIBLE);
					connectionStatus.setText(MoboSDK
							.getInstance()
							.getActivity()
							.getResources()
							.getString(
									ResourceHelper
											.getStringId("menu_chat_notify_lost_connection")));
					// Paging is switched off while the connection is lost and switched back on
					// when it is restored, unless in full-list mode.
					friendListView.setPullLoadEnable(false);
					break;
				case 1:
					connectionLayout.setVisibility(View.VISIBLE);
					connectionStatus.setText(MoboSDK
							.getInstance()
							.getActivity()
							.getResources()
							.getString(
									ResourceHelper
											.getStringId("menu_chat_notify_connected")));
					if (!ChatSettings.getInstance().isFullListFriend()) {
						friendListView.setPullLoadEnable(true);
					}
					break;
				case 2:
					connectionLayout.setVisibility(View.VISIBLE);
					connectionStatus.setText(MoboSDK
							.getInstance()
							.getActivity()
							.getResources()
							.getString(
									ResourceHelper
											.getStringId("menu_chat_notify_connecting")));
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

	/**
	 * Requests one page of friends and merges it into friends. On success the data is decrypted,
	 * page 0 replaces the list and later pages append to it, unknown friends are cached, preset
	 * ids are removed, and a new adapter over a rebuilt filteredFriends is set. Failures are only
	 * logged.
	 */
	public static void loadFriendPage(final int page) {
		Log.w(TAG, "Page: " + String.valueOf(page));
		try {
			ChatApi.getInstance().getFriendList(page, pageSize,
					new ResultListener<String>() {

						@Override
						public void onFail(String message) {
							Log.e(TAG, "getFriendList Error: " + message);
						}

						@Override
						public void onSuccess(String message) {
							try {

								ModelGameMessage modelGameMessage = Message.GSON
										.fromJson(message,
												ModelGameMessage.class);

								// Code "1" means success; the payload is RC4-decrypted with the
								// chat session key before parsing.
								if ("1".equals(modelGameMessage.getCode())) {
									String data = modelGameMessage.getData();
									String data_decrypt = SecurityUtils
											.decryptRC4(ChatSettings.getInstance()
													.getSessionKey(), data);
									Log.e(TAG, "~~~> page: " + page + "\n" + data_decrypt);
									if (!TextUtils.isEmpty(data_decrypt)) {
										Type listType = new TypeToken<List<ChatItem>>() {
										}.getType();

										int index = friendListView
												.getFirstVisiblePosition();

										// For page 0 a short page means there is nothing more to
										// load. Example: with pageSize 10, 7 items turn
										// pull-to-load off and 10 items leave it on (outside
										// full-list mode).
										if (page == 0) {
											friends = Message.GSON.fromJson(
													data_decrypt, listType);

											if (friends.size() < pageSize) {
												friendListView
														.setPullLoadEnable(false);
											} else {
												if (!ChatSettings.getInstance()
														.isFullListFriend()) {
													friendListView
															.setPullLoadEnable(true);
												}
											}

											friendListView.setSelection(0);

										} else if (page > 0) {
											List<ChatItem> items = Message.GSON
													.fromJson(data_decrypt,
															listType);
											friends.addAll(items);

											// Later pages depend on the server's last-page flag
											// rather than on the item count.
											if (modelGameMessage.isLastPage()) {
												friendListView
														.setPullLoadEnable(false);
											}
										}
										// Adds each friend missing from ChatDatabase to the cache.
										// Ids are parsed with Long.valueOf, so a non-numeric id
										// throws NumberFormatException, which the catch below
										// logs, abandoning the rest of this update.
										for (ChatItem f : friends) {
											CachedFriend friend = ChatDatabase
													.getInstance()
													.getUser(
															Long.valueOf(f
																	.getId()));
											if (friend == null) {
												CachedFriend cachedFriend = new CachedFriend(
														Long.valueOf(f.getId()),
														f.getFullName(),
														f.getAvatar(),
														f.getOnline(),
														1,
														0,
														ChatSessionManager
																.getInstance()
																.getSessionId());
												ChatDatabase.getInstance().addUser(
														cachedFriend);
											}
										}

										if (friends == null
												|| friends.size() == 0) {
											showNoFriends();
										} else {
											showFriendList();

											// Rebuilds a ChatItem from the cache for each preset
											// id; removeAll matches through ChatItem.equals, so
											// only copies that compare equal to loaded items are
											// dropped.
											if (presetIds != null
													&& presetIds.size() > 0) {
												List<ChatItem> remove = new ArrayList<ChatItem>();
												for (String i : presetIds) {
													CachedFriend cachedFriend = ChatDatabase
															.getInstance()
															.getUser(Long.valueOf(i));
													if (cachedFriend != null) {
														ChatItem newItem = new ChatItem();
														newItem.setId(String
																.valueOf(cachedFriend
																		.getId()));
														newItem.setFullName(cachedFriend
																.getName());
														newItem.setAvatar(cachedFriend
																.getAvatar());
														newItem.setIsOnline(String
																.valueOf(cachedFriend
																		.getIsOnline()));
														newItem.setIsFriend(String
																.valueOf(cachedFriend
																		.getIsFriend()));
														newItem.setIsRequest(String
																.valueOf(cachedFriend
																		.getIsRequest()));

														remove.add(newItem);
													}
												}

												friends.removeAll(remove);

												// If the presets removed everything, the next page
												// is fetched recursively unless this was the last
												// page. Example: page 0 holds 3 friends who are all
												// presets and it is not last, so friendPage becomes
												// 1 and page 1 is requested.
												if (friends == null
														|| friends.size() == 0) {
													if (modelGameMessage
															.isLastPage()) {
														showNoFriends();
													} else {
														friendPage++;
														loadFriendPage(friendPage);
													}
												}
											}
											
											// Only friends with a full name or a name are shown
											// and can be tapped.
											if (filteredFriends == null) {
												filteredFriends = new ArrayList<ChatItem>();
											}
											filteredFriends.clear();
											for (ChatItem i : friends) {
												if (i.getFullName() != null || i.getName() != null) {
													filteredFriends.add(i);
												}
											}

											// A fresh adapter is set on every load, so
											// setSelection(index + 1) restores roughly the
											// position seen before the page arrived.
											friendAdapter = new FriendAdapter(
													MoboSDK.getInstance()
															.getActivity(),
													filteredFriends);

											friendListView
													.setAdapter(friendAdapter);
											friendListView
													.setSelection(index + 1);
										}
									}
								} else if ("2".equals(modelGameMessage.getCode())) {
									// Code "2" shows the empty view only when friends is null; an
									// already filled list is left as is.
									if (friends == null) {
										showNoFriends();
									}
								} else if ("-12".equals(modelGameMessage
										.getCode())) {
									// Code "-12" logs remotely and shows an error dialog built
									// from string resources.
									logger.e(TAG,
											"Cannot find api F_FRIEND_LIST [Code = -12]");
									String dialog_title = MoboSDK
											.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("error_dialog_title"));
									String dialog_button = MoboSDK
											.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("error_dialog_button"));
									String message_api = MoboSDK
											.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("error_server_not_found_api"));
									AppGuiManager
											.getInstance()
											.createOkDialog(message_api,
													dialog_title,
													dialog_button).show();
								} else if ("-1000".equals(modelGameMessage
										.getCode())) {
									logger.e(TAG, "Server maintain [Code = -1000]");
									// Code "-1000" only records maintenance mode and its message
									// in ChatSettings; the list is not changed.
									ChatSettings.getInstance()
											.setMaintenance(true);
									ChatSettings.getInstance()
											.setMaintenanceMessage(modelGameMessage.getMessage());
								} else {
									if (friends == null) {
										showNoFriends();
									}
								}
							} catch (Exception ex) {
								// Parse, decrypt or view errors end up here and are only logged;
								// the list keeps its earlier state.
								Log.e(TAG, "getFriendList Error: "
										+ ex.getMessage());
							}
						}

					});
		} catch (Exception ex) {
			Log.e(TAG, "getFriendList Error: " + ex.getMessage());
		}
	}

	/**
	 * Fills the list from every cached user with paging turned off. An empty cache changes
	 * nothing, so the views keep their current state rather than showing the empty view.
	 */
	private void getFriendListOffline() {
		List<CachedFriend> cachedFriends = ChatDatabase.getInstance()
				.getUsers();
		if (!cachedFriends.isEmpty()) {
			int firstVisiblePosition = friendListView
					.getFirstVisiblePosition();

			friends = ChatUtils.toChatUsers(cachedFriends);

			if (friends == null || friends.size() == 0) {
				showNoFriends();
			} else {
				showFriendList();
				if (presetIds != null && presetIds.size() > 0) {
					List<ChatItem> remove = new ArrayList<ChatItem>();
					for (String i : presetIds) {
						CachedFriend cachedFriend = ChatDatabase
								.getInstance().getUser(
										Long.valueOf(i));
						if (cachedFriend != null) {
							ChatItem newItem = new ChatItem();
							newItem.setId(String.valueOf(cachedFriend
									.getId()));
							newItem.setFullName(cachedFriend.getName());
							newItem.setAvatar(cachedFriend
									.getAvatar());
							newItem.setIsOnline(String
									.valueOf(cachedFriend.getIsOnline()));
							newItem.setIsFriend(String
									.valueOf(cachedFriend.getIsFriend()));
							newItem.setIsRequest(String
									.valueOf(cachedFriend.getIsRequest()));

							remove.add(newItem);
						}
					}

					// Same preset removal as in loadFriendPage, again relying on ChatItem.equals.
					friends.removeAll(remove);
				}
				if (filteredFriends == null) {
					filteredFriends = new ArrayList<ChatItem>();
				}
				filteredFriends.clear();
				for (ChatItem i : friends) {
					if (i.getFullName() != null || i.getName() != null) {
						filteredFriends.add(i);
					}
				}
				friendAdapter = new FriendAdapter(
						MoboSDK.getInstance().getActivity(), filteredFriends);
				friendListView.setAdapter(friendAdapter);
				friendListView.setSelection(0);
				friendListView.setPullLoadEnable(false);
			}
		}
	}

	/**
	 * Turns a reply code into a dialog: 0, -1, -2, -3 and -4 each show their own error string, 2
	 * shows a message built around the name, and any other code shows nothing. It runs on the UI
	 * thread so callers need not be on it.
	 */
	public static void showAddUserResult(final int replyCode, final String name) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (replyCode) {
				case 0:
					AppGuiManager
							.getInstance()
							.showOKDialog(
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_add_user_to_group_error_code_0")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_setting_delete_messsage_title")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("common_title_ok")));
					break;
				case -1:
					AppGuiManager
							.getInstance()
							.showOKDialog(
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_add_user_to_group_error_code_1")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_setting_delete_messsage_title")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("common_title_ok")));
					break;
				case -2:
					AppGuiManager
							.getInstance()
							.showOKDialog(
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_add_user_to_group_error_code_2")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_setting_delete_messsage_title")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("common_title_ok")));
					break;
				case -3:
					AppGuiManager
							.getInstance()
							.showOKDialog(
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_add_user_to_group_error_code_3")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_setting_delete_messsage_title")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("common_title_ok")));

					break;
				case -4:
					AppGuiManager
							.getInstance()
							.showOKDialog(
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_add_user_to_group_error_code_4")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("menu_chat_setting_delete_messsage_title")),
									MoboSDK.getInstance()
											.getActivity()
											.getResources()
											.getString(
													ResourceHelper
															.getStringId("common_title_ok")));

					break;
				case 2:
					String part1 = MoboSDK
							.getInstance()
							.getActivity()
							.getResources()
							.getString(
									ResourceHelper
											.getStringId("menu_chat_setting_add_user_content_error_start"));
					// The name is padded with spaces and placed between the start and end strings
					// of the message.
					String part2 = " " + name + " ";
					String part3 = MoboSDK
							.getInstance()
							.getActivity()
							.getResources()
							.getString(
									ResourceHelper
											.getStringId("menu_chat_setting_add_user_content_error_end"));
					AppGuiManager.getInstance().showDialogOk(
							part1 + part2 + part3,
							MoboSDK.getInstance().getActivity().getResources()
									.getString(ResourceHelper
										.getStringId("menu_chat_setting_delete_messsage_title")),
							MoboSDK.getInstance().getActivity().getResources()
									.getString(ResourceHelper
										.getStringId("UpdateVersion_dialog_button_ok")),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Leaving through this OK button clears the shown flag, brings
									// back the chat footer and dismisses the shared dialog.
									ChatSessionManager.getInstance().setAddFriendShown(false);
									AppGuiManager.getInstance().showChatFooter();
									AppGuiManager.dialog.dismiss();
								}
							});
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Centres a 90% by 90% layer. Example: a 1080x1920 screen gives 972x1728 at x=54, y=96.
	 */
	private void sizeLayer(View view) {

		AppUtils.applyFontToViews(view);

		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);

		int width = (int) (metrics.widthPixels * 0.9);
		int height = (int) (metrics.heightPixels * 0.9);

		int x = metrics.widthPixels / 2 - width / 2;
		int y = metrics.heightPixels / 2 - height / 2;

		AppGuiManager.getInstance().resizeLayer(x, y, width, height);
	}

	private void setBtnAddEnable(boolean e) {
		if (e) {
			createButton.setEnabled(true);
		} else {
			createButton.setEnabled(false);
		}
	}

	/**
	 * Resets the static state left by any earlier instance. The first adapter wraps friends; each
	 * later load swaps in an adapter over filteredFriends.
	 */
	private void initState() {
		mActivity = MoboSDK.getInstance().getActivity();
		selectedIds = new ArrayList<String>();
		selectedItems = new ArrayList<ChatItem>();
		friends = new ArrayList<ChatItem>();
		filteredFriends = new ArrayList<ChatItem>();
		friendAdapter = new FriendAdapter(MoboSDK.getInstance().getActivity(), friends);

		handler = new Handler();

		friendPage = 0;
		// Lets the search watcher run once it is attached.
		filtering = true;
	}

	private void bindViews() {
		closeButton = (LinearLayout) parentView
				.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
		backButton = (LinearLayout) parentView
				.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
		noFriendLayout = (LinearLayout) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_menu_chat_setting_add_ll_nofriend"));

		// Holds the chips and the search box; resetLayer empties it and re-adds the search box.
		selectedContainer = (LinearLayout) parentView
				.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_message_ll_search_edittext"));
		searchLayout = (LinearLayout) parentView
				.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_add_friend_search_layout"));

		titleView = (TextView) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));

		searchEdit = (EditText) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_menu_chat_compose_message_et_search"));

		createButton = (Button) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_menu_chat_compose_message_btn_create"));

		addFriendButton = (Button) parentView
				.findViewById(ResourceHelper
						.getIdId("sdk_mobo_menu_chat_setting_add_btn_add_friend"));

		friendListView = (LoadMoreListViewFriend) parentView
				.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_setting_add_lv_friendlist"));

		// These two are looked up from the layer itself rather than parentView; parentView has
		// already been added, so both searches cover the same tree.
		connectionLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatus = (TextView) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
	}

	private void setupListeners() {
		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		createButton.setOnClickListener(this);
		addFriendButton.setOnClickListener(this);
		friendListView.setPullListViewListener(this);
		friendListView.setPullLoadEnable(true);
		friendListView.setAdapter(friendAdapter);
		titleView.setText(mActivity
				.getResources()
				.getString(
						ResourceHelper.getStringId("menu_chat_setting_add_friend_title")));
		searchEdit.setTextColor(mActivity.getResources().getColor(
				ResourceHelper.getColorId("chat_search_input_blue")));

		createButton.setText(MoboSDK
				.getInstance()
				.getActivity()
				.getResources()
				.getString(
						ResourceHelper.getStringId("menu_chat_setting_add_friend_button")));

		// Captured after the label is set so that selectFriend can append the count to the plain
		// label.
		createButtonText = createButton.getText().toString();
		setBtnAddEnable(false);

		friendListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tap position indexes filteredFriends, the same list the adapter was
						// last given.
						selectFriend(position, filteredFriends);
					}
				});

		initConnectionState();
	}

	/**
	 * Maps the stored connection state onto the banner; a connected state is shown for 2 seconds
	 * and then hidden. Any exception is swallowed.
	 */
	private void initConnectionState() {
		try {
			switch (ChatSettings.getInstance().getConnectionState()) {
			case 0:
				showConnectionState(0);
				break;
			case 1:
				showConnectionState(1);
				handler.postDelayed(new Runnable() {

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
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Filters friends by the text after the last comma, case-insensitively, over the full name or
	 * else the name. Example: "ann,Bo" queries "Bo" and matches "Bob Lee"; with "ann, bo" the
	 * query keeps the leading space, " bo".
	 */
	private void addSearchWatcher() {
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (!filtering) {
					return;
				}
				String msg = s.toString();
				int lastIndex = msg.lastIndexOf(",");
				String text = msg.substring(lastIndex + 1);
				final int textLength = text.length();

				List<ChatItem> list = new ArrayList<ChatItem>();

				if (friends != null) {
					filtering = false;
					for (ChatItem i : friends) {
						if (i.getFullName() == null && i.getName() == null) {
							continue;
						}
						String label = i.getFullName() != null ? i.getFullName() : i.getName();
						// The length check skips labels shorter than the query before the
						// substring test.
						if (textLength <= label.length()
								&& label.toLowerCase()
										.contains(text.toString().toLowerCase())) {
							list.add(i);
						}
					}
					// filteredFriends is replaced rather than changed in place, so later taps
					// index the filtered result.
					filteredFriends = list;
					updateFriendList(filteredFriends);
					filtering = true;
				}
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

	/**
	 * Hides the list and search bar and shows the empty view; showFriendList below does the
	 * reverse.
	 */
	private static void showNoFriends() {
		friendListView.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		noFriendLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds one chip reading "name, " at the given child index of selectedContainer.
	 */
	private static void addSelectedChip(String name, int index) {
		TextView textView = new TextView(MoboSDK.getInstance().getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		textView.setSingleLine(true);
		textView.setTextSize(16);
		textView.setTextColor(MoboSDK.getInstance().getActivity()
				.getResources()
				.getColor(ResourceHelper.getColorId("chat_search_input_blue")));
		textView.setText(name + ", ");
		selectedContainer.addView(textView, index);
	}

	private static void showFriendList() {
		friendListView.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.VISIBLE);
		noFriendLayout.setVisibility(View.GONE);
	}

	/**
	 * Sends selectedIds and the current group id to SmartfoxService off the UI thread. The task
	 * always returns true and passes it through handleResult to the base onPostExecute, so nothing
	 * on screen changes here.
	 */
	private void sendInvites() {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				SmartfoxService.addUsersToGroup(ChatSessionManager.getInstance()
						.getGroupId(), selectedIds);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				handleResult(result);
			}

			protected void handleResult(final Boolean result) {
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Clears the shown flag and shows the chat footer on the UI thread; the layer's own views are
	 * not touched.
	 */
	public static void hideAddFriendLayer() {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ChatSessionManager.getInstance().setAddFriendShown(false);
				AppGuiManager.getInstance().showChatFooter();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// A double click makes the whole click a no-op.
		inProgress = AppUtils.isDoubleClick();
		if (!inProgress) {
			if (v == closeButton) {
				closeButtonPressed();
				ChatSessionManager.getInstance().setAddFriendShown(false);
			} else if (v == backButton) {
				// The keyboard is hidden only when ChatUtils reports that text can be accepted.
				if (ChatUtils.canAcceptText()) {
					ChatUtils.hideSoftInput(searchEdit);
				}
				ChatSessionManager.getInstance().setAddFriendShown(false);
				AppGuiManager.getInstance().showChatImage();
			} else if (v == createButton) {
				// Create and add-friend need both network access and a live Smartfox connection;
				// otherwise the click does nothing.
				if (AppUtils.checkConn(MoboSDK.getInstance()
						.getActivity())) {
					if (SmartfoxService.isConnected()) {
						// targetIds lists presets first and then the current picks.
						targetIds = new ArrayList<String>();
						if (presetIds != null) {
							targetIds.addAll(presetIds);
						}
						targetIds.addAll(selectedIds);
						sendInvites();
					}
				}
			} else if (v == addFriendButton) {
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
					if (SmartfoxService.isConnected()) {
						AppGuiManager.getInstance().showChatView(0);
					}
				}
			} else if (v == searchEdit) {
			}
		}
	}

	/** load more friends when scroll */
	@Override
	public void onLoadMore() {
		// Waits 2 seconds before loading. The page counter is advanced before the request and is
		// not rolled back if the request fails. stopLoadMore runs even when offline, so the load
		// indicator always ends.
		handler.postDelayed(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
					if (SmartfoxService.isConnected()) {
						friendPage++;
						Log.d(TAG, "Number of friend pages: " + friendPage);
						loadFriendPage(friendPage);
					}
				}
				friendListView.stopLoadMore();
			}
		}, 2000);
	}

	/**
	 * Prepares the existing layer for reuse: refreshes the banner, clears the search text,
	 * selection, lists and chips, resets paging and reloads the list the same way the constructor
	 * does.
	 */
	public void resetLayer() {
		showConnectionState(ChatSettings.getInstance().getConnectionState());
		ChatSessionManager.getInstance().setAddFriendShown(true);
		searchEdit.setText("");
		// The buttons are disabled and the text is cleared before the lists are emptied, so the
		// watcher fired by setText still filters the old friend list.
		createButton.setEnabled(false);
		if (selectedIds != null) {
			selectedIds.clear();
		}

		if (friends != null) {
			// Lists are cleared in place, so any adapter still wrapping them empties too until the
			// reload sets a new one.
			friends.clear();
		}
		if (filteredFriends != null) {
			filteredFriends.clear();
		}

		if (selectedItems != null) {
			selectedItems.clear();
		}
		if (selectedContainer != null) {
			selectedContainer.removeAllViews();
			// removeAllViews also removes the search box; adding it back makes it the only child,
			// and new chips are then inserted in front of it.
			selectedContainer.addView(searchEdit);
		}
		if (createButton != null) {
			createButton.setText(MoboSDK
					.getInstance()
					.getActivity()
					.getResources()
					.getString(
							ResourceHelper.getStringId("menu_chat_setting_add_friend_button")));
		}
		friendPage = 0;
		if (ChatSettings.getInstance().isFullListFriend()) {
			getFriendListOffline();
		} else {
			loadFriendPage(friendPage);
		}

	}
	
}
