/*
 * Runs one chat room as an SDK layer: it builds the screen, loads past messages, shows new and
 * sent ones, and reports the connection state. History comes from ChatApi replies, is decrypted
 * with the session key, turned into ChatMessage rows in the static messages list, and drawn by a
 * shared ChatMessageAdapter2 in a PullListView. Views and message lists are static, so static
 * entry points such as onNewMessage, updateMessageStatus, updateConnectionStatus and refreshUi can
 * update the last built layer from other code. The constructor must bind views before initData and
 * setListeners, because both read the bound views and the chatId and chatType that initData sets.
 * Sending stores and shows the message first, then hands it to SmartfoxService on a background
 * task.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.ChatMessageAdapter2;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.CurrentChatRoom;
import vn.lanbevan.mobo.sdk.chat.core.UserMessage;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.PullListView;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ActiveAccountLayer;
import vn.lanbevan.mobo.view.ActivePhoneInvalidLayer;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * A full-screen layer that handles its own clicks, touches and pull-to-refresh. Each new instance
 * rebinds the static view fields, so the static methods act on the views of whichever instance was
 * built last.
 */
public class ChatBroadcaster
		extends LayerBase
		implements View.OnClickListener, View.OnTouchListener, PullListView.OnRefreshListener {

	/**
	 * Tag passed to every SdkLogger call in this class.
	 */
	private static final String TAG = "MenuChatComposeChat";

	private static RelativeLayout connectionLayout;
	private static TextView connectionStatusText;
	private static TextView wantToSayText;
	private Button activeButton;

	private ImageView emoticonButton;
	private static TextView noActiveText;
	private static LinearLayout closeButton;
	private static LinearLayout backButton;
	private static LinearLayout adminButton;
	private RelativeLayout settingButton;
	private static RelativeLayout notMaintenanceLayout;
	private RelativeLayout footerLayout;
	private static LinearLayout maintenanceLayout;
	private static LinearLayout noActiveLayout;
	private static LinearLayout noMessageLayout;
	private static PullListView messageList;
	private static TextView titleText;
	private static TextView noMessageText;
	private static TextView maintenanceText;
	private EditText inputEditText;
	private Button submitButton;
	/**
	 * Shared list adapter. initData and updateMessageStatus (single chats) replace it; every other
	 * path refills it through updateMessages.
	 */
	private static ChatMessageAdapter2 chatAdapter;
	private String inputText;
	private static Handler handler;
	/**
	 * Kind of the open room. 1 is treated as a group chat throughout this class, and
	 * openChatSettings treats 0 as a single chat. It stays -1 until initData reads the room
	 * record, or until the ChatUtils.checkIsGroup listener stores its answer.
	 */
	public static int chatType = -1;
	/**
	 * Reset to 0 by initData and raised by 10 for each full page that onRefresh loads.
	 */
	private static int pageOffset;
	/**
	 * Map from group id to the sender of the last shown incoming message, read from ChatSettings
	 * extra params. showGroupMessages uses it to decide where to insert sender-name rows.
	 */
	private static HashMap<String, String> lastMessageIds;
	/**
	 * Most recent locally composed or newly received message. onRefresh passes it as the last
	 * message when redrawing a group chat.
	 */
	private static ChatMessage pendingMessage;
	/**
	 * Clock time in milliseconds when the current outgoing message was built. The message also
	 * uses it as its id, time and cid, and sendMessage passes it to SmartfoxService as text.
	 */
	private static long sendTime;
	private TextView updateRequiredText;
	private LinearLayout updateRequiredLayout;
	/**
	 * Ids of history senders that have no CachedFriend row. Ids are appended once per message, so
	 * repeats are possible. storeUnfriendList sends them when the layer is closed or left with
	 * back.
	 */
	private static List<String> unfriendUserIds;
	private GroupInfo recentChat;
	private Button updateRequiredButton;
	/**
	 * Group id of the conversation with the support user, or "" when ChatSettings has no support
	 * user. The class compares it with the session's group id to tell the support room apart from
	 * ordinary chats.
	 */
	private static String chatId;
	/**
	 * Toggled by the emoticon button and reset to false by any touch that onTouch handles.
	 */
	private static boolean emoticonShown = false;
	/**
	 * Row count of the last page loaded by onRefresh: 10 for a full page, or the smaller count. It
	 * is also the row the scroll position is restored to.
	 */
	private static int pageSize = 10;
	/**
	 * Raw rows of the open room, in display order after a load. Group chats draw from
	 * groupMessages, a copy of this list with sender-name rows added.
	 */
	public static List<ChatMessage> messages;
	public static List<ChatMessage> groupMessages;
	/**
	 * Only backs the empty adapter that initData creates before any load.
	 */
	public static List<ChatMessage> allMessages;
	/**
	 * Set by other code, appended once after the next history reply in loadChatHistory, then
	 * cleared.
	 */
	public static ChatMessage pendingSystemMessage = null;
	/**
	 * Reset to false at the end of each load-more attempt in onRefresh, on success or on error.
	 */
	public static boolean loadingMore = false;
	/**
	 * Built when the class loads, so it uses the looper of the thread that first touches the
	 * class. A message with what == 1 (sent by refreshUi) reloads history using the current time
	 * as the upper bound.
	 */
	public static Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				loadChatHistory(System.currentTimeMillis());
				break;
			default:
				break;
			}
			return true;
		}
	});

	private static ChatBroadcaster instance = null;

	/**
	 * Lazily builds one layer on the SDK activity. The public constructor can still build others,
	 * and each build rebinds the static views.
	 */
	public static ChatBroadcaster getInstance() {
		if (instance == null) {
			instance = new ChatBroadcaster(MoboSDK.getInstance().getActivity());
		}
		return instance;
	}

	public ChatBroadcaster(Context context) {
		super(context);
		SdkLogger.getInstance().debug(TAG, "LayerMenuChatComposeChat");
		// Marks the room as shown before any loading starts.
		ChatSessionManager.getInstance().setChatRoomShown(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		parentView = inflater.inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_compose_chat"), null);
		addView(parentView);
		setupLayerSize(parentView);

		// Clears cached messages of other groups from the chat database before this room is drawn.
		ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

		// init layout view
		bindViews();

		// init data
		initData();

		setListeners();

		setupInputWatcher();

		// Chooses one of three exclusive start states: the maintenance screen, a history load for
		// active users, or the update-required screen for everyone else.
		if (ChatSettings.getInstance().isMaintenance()) {
			showMaintenance();
		} else if (UserSession.getInstance().isActive()) {
			loadChatHistory(System.currentTimeMillis());
		} else {
			showLevelFail();
		}

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// the list has a header row, so positions start at 1
				int pos = position - 1;

				// Reads the list that the adapter is showing. In a group chat, tapping position 3
				// reads groupMessages.get(2).
				List<ChatMessage> itemMessages;
				if (ChatBroadcaster.chatType == 1) {
					itemMessages = groupMessages;
				} else {
					itemMessages = messages;
				}
				// The bounds check skips the header row (pos -1) and any row beyond the list.
				if (itemMessages != null && pos < itemMessages.size() && pos >= 0) {

					SdkLogger.getInstance().debug(TAG, "Chat - click message item position: " + String.valueOf(position));
					ChatMessage item = itemMessages.get(pos);
					// Only type 6 rows respond. Those are the text-less payload rows built in
					// loadChatHistory and onRefresh. In the support room the app opens with "gm"
					// and chatId; in other rooms it opens with "chat" and the session group id.
					if (item != null && item.getType() == 6) {
						if (ChatBroadcaster.chatId != null && ChatBroadcaster.chatId.equals(
								ChatSessionManager.getInstance().getGroupId())) {
							ChatUtils.openApp(ChatBroadcaster.chatId,
									"gm",
									UserSession.getInstance().getUserId());
						} else {
							ChatUtils.openApp(ChatSessionManager.getInstance().getGroupId(),
									"chat",
									UserSession.getInstance().getUserId());
						}
					}
				}
			}
		});
	}

	/**
	 * Sends the ids as List.toString, so ids "12" and "34" go out as "[12, 34]". A reply with code
	 * "1" is decrypted with the session key, parsed as ChatItem rows and passed to
	 * ChatUtils.toDbEntities. Errors are only logged, and a failed request is ignored.
	 */
	private static void storeUnfriendList(final List<String> idList) {
		try {
			ChatApi.getInstance().getListGeneralInfo(idList.toString(), new ResultListener<String>() {
				@Override
				public void onSuccess(String message) {
					try {
						Message response = Message.fromJson(message, Message.class);
						if ("1".equals(response.getCode())) {

							String decryptedResponse = SecurityUtils
									.decryptRC4(ChatSettings.getInstance().getSessionKey(),
											response.getData().toString());
							Type fooType = new TypeToken<List<ChatItem>>() {
							}.getType();

							List<ChatItem> items = Message.GSON.fromJson(decryptedResponse, fooType);

							ChatUtils.toDbEntities(items);
						}
					} catch (Exception e) {
						SdkLogger.getInstance().error(TAG, "get list general info error: " + e.getMessage());
					}
				}

				@Override
				public void onFail(String errorMessage) {
				}
			});
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "storeUnfriendListIntoLocalListFriend error: " + e.getMessage());
		}
	}

	/**
	 * Clears messages, then reloads the room up to maxtime. The support room goes through
	 * getSupportMessage; other rooms call getOldConversation and rebuild the list from its
	 * decrypted JSON array. A failed request does nothing.
	 */
	private static void loadChatHistory(final long maxtime) {
		try {
			SdkLogger.getInstance().debug(TAG, "Update list chat handler");
			if (messages != null) {
				messages.clear();
			}

			if (chatId != null && chatId.equals(ChatSessionManager.getInstance().getGroupId())) {
				getSupportMessage();
			} else {
				ChatApi.getInstance().getOldConversation(ChatSessionManager.getInstance().getGroupId(), maxtime, new ResultListener<String>() {
					@Override
					public void onSuccess(String response) {
						try {
							Message message = Message.fromJson(response, Message.class);
							if ("1".equals(message.getCode())) {
								String decryptedData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(),
										message.getData().toString());

								// Each array entry must have user_id, full_name, avatar, content
								// and time. getString throws on a missing key, which sends the
								// whole batch to the catch. The full_name and avatar results are
								// discarded, so those two calls only check that the keys exist.
								JSONArray jsonMessages = new JSONArray(decryptedData);

								for (int i = 0; i < jsonMessages.length(); i++) {
									JSONObject item = jsonMessages.getJSONObject(i);

									String fromUserId = item.getString("user_id");

									item.getString("full_name");

									item.getString("avatar");

									String serverMessage = item.getString("content");
									String time = item.getString("time");

									// The content field is itself a JSON ChatPayload carrying the
									// text and the chat id.
									ChatPayload payload = Message.fromJson(serverMessage, ChatPayload.class);

									ChatMessage chatMessage;
									// A payload with no text becomes a type 6 row holding the
									// localized media placeholder. Text is URL-decoded, so
									// "hi%20there" becomes "hi there". The row is type 0 when the
									// current user sent it, otherwise type 1. The server time
									// fills both the id and the time.
									if (payload.getMessage() == null) {
										chatMessage = new ChatMessage(Long.valueOf(time),
												MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper
														.getStringId("menu_chat_compose_recent_single_media_message")),
												fromUserId,
												ChatSessionManager.getInstance().getGroupId(),
												Long.valueOf(time),
												chatType,
												payload.getChatId(),
												6,
												2);
									} else {
										String message2 = URLDecoder.decode(payload.getMessage(), "UTF-8");
										chatMessage =
												new ChatMessage(Long.valueOf(time),
														message2,
														fromUserId,
														ChatSessionManager.getInstance().getGroupId(),
														Long.valueOf(time),
														chatType,
														payload.getChatId(),
														UserSession.getInstance().getUserId().equals(fromUserId) ?
																0 :
																1,
														2);
									}

									messages.add(chatMessage);

									// Long.valueOf throws on a non-numeric user_id, which ends the
									// batch in the catch.
									CachedFriend cachedFriend =
											ChatDatabase.getInstance().getUser(Long.valueOf(fromUserId));

									if (cachedFriend == null) {
										unfriendUserIds.add(fromUserId);
									}
								}

								// Reverses the server order. After this, the final element is
								// passed as the last message and the list scrolls to the bottom.
								Collections.reverse(messages);

								// Added after the reversal, so the queued system message is always
								// the final row.
								if (pendingSystemMessage != null) {
									messages.add(pendingSystemMessage);
									pendingSystemMessage = null;
								}

								// An empty reply array shows the no-message screen instead of the
								// list.
								if (messages == null || messages.size() == 0) {
									showNoMessage();
								} else {
									if (chatType == 1) {
										ChatMessage lastMessage = messages.get(messages.size() - 1);
										showGroupMessages(messages, lastMessage);
									} else {
										ChatMessage lastMessage = messages.get(messages.size() - 1);
										chatAdapter.updateMessages(messages, lastMessage);
										// Pull-to-load-older stays on only when at least 10 rows
										// came back. For example, 7 rows turn it off and 10 turn
										// it on.
										if (messages.size() < 10) {
											messageList.setPullRefreshEnable(false);
										} else {
											messageList.setPullRefreshEnable(true);
										}
									}
									messageList.setSelection(messageList.getCount());
								}
							} else if ("2".equals(message.getCode())) {
								messageList.setPullRefreshEnable(false);
							}

							// Runs after any handled reply code. An exception in parsing skips
							// this call and only prints the stack trace.
							AppUtils.hideWatingDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFail(String errorMessage) {

					}
				});
			}
		} catch (Exception e) {
			AppUtils.hideWatingDialog();
			SdkLogger.getInstance().error(TAG, "DB Error: " + e.toString());
		}
	}

	/**
	 * Runs on the UI thread. It marks the stored conversation as read 0, or -1 when the message
	 * status is -2, and saves it. A "retry" adds the message back to the list. Group rows are
	 * redrawn through showGroupMessages; single chats get a new adapter.
	 */
	public static void updateMessageStatus(final ChatMessage message, final String type) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					// Locks the same list object as removeMessage, so a retry's remove and re-add
					// do not interleave.
					synchronized (messages) {
						ChatConversation recentChat = ChatDatabase.getInstance().getGroup(message.getGroupId());
						if (recentChat != null) {
							if (message.getStatus() == -2) {
								recentChat.setIsRead(-1);
							} else {
								recentChat.setIsRead(0);
							}
							ChatDatabase.getInstance().putGroup(recentChat);
						}

						if (type.equals("retry")) {
							messages.add(message);
						}

						if (message.getIsGroup() == 1) {
							showGroupMessages(messages, message);
						} else {
							chatAdapter =
									new ChatMessageAdapter2(MoboSDK.getInstance().getActivity(),
											messages,
											message);
							messageList.setAdapter(chatAdapter);
						}
					}
				}
			}
		});
	}

	/**
	 * Appends one message and redraws. It keeps the first visible row so the scroll position does
	 * not jump. chatId must be non-null here, and initData sets it to "" at worst.
	 */
	private static void addMessageToList(ChatMessage message, List<ChatMessage> list) {
		int lastPos = messageList.getFirstVisiblePosition();
		list.add(message);
		// pendingMessage is set only when it is empty, except in the support room, where each new
		// message replaces it.
		if (pendingMessage == null) {
			pendingMessage = message;
		}
		if (chatId.equals(ChatSessionManager.getInstance().getGroupId())) {
			pendingMessage = message;
		}

		if (message.getIsGroup() == 1) {
			showGroupMessages(list, ChatSessionManager.getInstance().getLastMessage());
		} else {
			chatAdapter.updateMessages(list, ChatSessionManager.getInstance().getLastMessage());
		}

		messageList.setSelection(lastPos);
	}

	/**
	 * Rebuilds groupMessages from list and inserts a sender-name row (type 2) whenever an incoming
	 * message (type 1 or 6) comes from a cached friend other than the last recorded sender. Own
	 * messages (type 0) reset the marker to "", so the next incoming message gets a name row
	 * again. For friends A, A, B the result is nameA, A, A, nameB, B. Senders with no CachedFriend
	 * get no name row.
	 */
	private static void showGroupMessages(List<ChatMessage> list, ChatMessage message) {
		try {
			// Empties the stored sender map first, so the first incoming message in every rebuild
			// gets a name row.
			clearUnreadCounts();
			lastMessageIds = ChatSettings.getInstance().getExtraParams();

			if (groupMessages != null) {
				groupMessages.clear();
			}

			for (ChatMessage item : list) {

				// sender name rows (type 2) are rebuilt here, so stored ones are skipped
				if (item.getType() != 2) {

					if (item.getType() == 1 || item.getType() == 6) {

						CachedFriend cachedFriend =
								ChatDatabase.getInstance().getUser(Long.valueOf(item.getFromUserId()));

						if (cachedFriend != null && !item.getFromUserId().equals(
								lastMessageIds.get(ChatSessionManager.getInstance().getGroupId()))) {
							lastMessageIds.put(ChatSessionManager.getInstance().getGroupId(), item.getFromUserId());
							ChatMessage noticeMsg = new ChatMessage();
							// Falls back to the numeric id when the cached friend has no name.
							noticeMsg.setMessage(cachedFriend.getName() == null ?
									String.valueOf(cachedFriend.getId()) :
									cachedFriend.getName());
							noticeMsg.setType(2);
							groupMessages.add(noticeMsg);
						}

					} else if (item.getType() == 0) {
						lastMessageIds.put(ChatSessionManager.getInstance().getGroupId(), "");
					}

					groupMessages.add(item);

					// Redraws after each item, and pull-to-load stays on only when more than 10
					// rows are shown, name rows included.
					chatAdapter.updateMessages(groupMessages, message);

					if (groupMessages.size() <= 10) {
						messageList.setPullRefreshEnable(false);
					} else {
						messageList.setPullRefreshEnable(true);
					}
				}
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "showNameInGroup Error: " + e.getMessage());
		}
	}

	/**
	 * Only "retry" removes anything. It pairs with updateMessageStatus, which adds the same
	 * message back at the end.
	 */
	public static void removeMessage(ChatMessage message, String type) {
		if (type.equals("retry")) {
			synchronized (messages) {
				messages.remove(message);
			}
		}
	}

	/**
	 * Ignored for inactive users. Otherwise it posts to the UI thread. States 0, 1 and 2 show the
	 * lost, connected and connecting banners, and 3 hides the banner. Other values change nothing.
	 */
	public static void updateConnectionStatus(final int status) {
		if (UserSession.getInstance().isActive()) {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (status) {
					case 0:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText
								.setText(MoboSDK
										.getInstance()
										.getActivity()
										.getResources()
										.getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
						messageList.setPullRefreshEnable(false);
						break;
					case 1:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText
								.setText(MoboSDK
										.getInstance()
										.getActivity()
										.getResources()
										.getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
						// After reconnecting, pull-to-load turns on again only when 10 or more
						// rows are loaded.
						if (messages.size() >= 10) {
							messageList.setPullRefreshEnable(true);
						} else {
							messageList.setPullRefreshEnable(false);
						}
						// Compares chatId with the session's user id rather than its group id. On
						// a match, the list is cleared and support messages are fetched again.
						if (chatId != null && chatId.equals(
								ChatSessionManager.getInstance().getUserId())) {
							messages.clear();
							getSupportMessage();
						}
						break;
					case 2:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText
								.setText(MoboSDK
										.getInstance()
										.getActivity()
										.getResources()
										.getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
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
	 * Runs on the UI thread. A message for another group is ignored after the list is made
	 * visible. A matching message is appended, and a type 5 message sets the title to the session
	 * user id when that id is non-empty.
	 */
	public static void onNewMessage(final ChatMessage message) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					showMessageList();
					synchronized (messages) {
						if (ChatSessionManager.getInstance().getGroupId().equals(message.getGroupId())) {

							if (messages != null) {
								addMessageToList(message, messages);
							}

							if (message.getType() == 5 &&
									ChatSessionManager.getInstance().getUserId() != null &&
									!ChatSessionManager.getInstance()
											.getUserId()
											.isEmpty()) {
								titleText.setText(ChatSessionManager.getInstance().getUserId());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Sizes the layer to 90% of the screen and centers it. On a 1080x1920 display the layer is
	 * 972x1728 with margins of 54 and 96.
	 */
	private void setupLayerSize(View rootView) {
		AppUtils.applyFontToViews(rootView);
		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = (int) (metrics.widthPixels * 0.9D);
		int height = (int) (metrics.heightPixels * 0.9D);
		int marginLeft = metrics.widthPixels / 2 - width / 2;
		int marginTop = metrics.heightPixels / 2 - height / 2;
		AppGuiManager.getInstance().resizeLayer(marginLeft, marginTop, width, height);
	}

	/**
	 * saveMessageToDb runs first and synchronously, so the message is shown and stored before the
	 * network send. The send runs in doInBackground, and success means SmartfoxService returned a
	 * non-null cid.
	 */
	private void sendMessage() {
		SdkLogger.getInstance().debug(TAG, "Send message function");
		saveMessageToDb();

		new AsyncTask<Void, Void, Boolean>() {
			@Override // call on start
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onSent(result);
			}

			@Override // call on run
			protected Boolean doInBackground(Void... params) {
				// Passes sendTime as the cid, the same value saveMessageToDb gave the pending
				// message, so later status updates can be matched to it.
				String cid = SmartfoxService
						.sendTextMessage(inputText, ChatSessionManager.getInstance().getGroupId(), "" + sendTime);
				boolean send = cid != null;
				return send;
			}

			// Plain helper called from onPostExecute on the main thread. A successful send clears
			// the stored unread markers.
			protected void onSent(Boolean sent) {
				if (sent) {
					clearUnreadCounts();
				}
			}
		}.execute();
	}

	/**
	 * Resets the shared state for the open room: fresh lists and adapter, chatId and chatType. It
	 * reads messageList, so it must run after bindViews, and setListeners depends on the chatId
	 * set here.
	 */
	private void initData() {
		// The previous instance's id list is cleared before the field points to a new list.
		if (unfriendUserIds != null && unfriendUserIds.size() > 0) {
			unfriendUserIds.clear();
		}
		handler = new Handler();
		unfriendUserIds = new ArrayList<String>();
		recentChat = ChatDatabase.getInstance().getRoom(ChatSessionManager.getInstance().getGroupId());
		ViewTreeObserver vto = messageList.getViewTreeObserver();
		// Records the list width once, after the first layout pass, then removes itself. Before
		// Jelly Bean the deprecated remover name is used.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ChatSessionManager.getInstance().setMessageListWidth(messageList.getWidth());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//noinspection deprecation
					messageList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		// message lists
		groupMessages = new ArrayList<ChatMessage>();
		messages = new ArrayList<ChatMessage>();
		allMessages = new ArrayList<ChatMessage>();
		chatAdapter = new ChatMessageAdapter2(getContext(), allMessages);
		pageOffset = 0;
		messageList.setAdapter(chatAdapter);

		CurrentChatRoom supportUser = ChatSettings.getInstance().getSupportUser();
		if (supportUser != null) {
			// The support room id is derived from the current user and the support user through
			// ChatUtils.generateGroupId.
			chatId = ChatUtils.generateGroupId(
					UserSession.getInstance().getUserId(), supportUser.getId());
		} else {
			chatId = "";
		}

		// In maintenance, chatType keeps whatever value the static field already held.
		if (!ChatSettings.getInstance().isMaintenance()) {
			GroupInfo roomInfo = ChatDatabase.getInstance().getRoom(ChatSessionManager.getInstance().getGroupId());
			if (roomInfo != null) {
				chatType = roomInfo.getGroupType();
			} else {
				// When there is no room record, the chat kind is resolved through
				// ChatUtils.checkIsGroup. The value is stored only when its listener succeeds, so
				// code that runs before that reads the previous chatType.
				ChatUtils.checkIsGroup(ChatSessionManager.getInstance().getGroupId(), new ResultListener() {
					@Override
					public void onSuccess(Object response) {
						setChatType((Integer) response);
					}

					@Override
					public void onFail(String message) {
						AppUtils.hideWatingDialog();
					}

					public void setChatType(Integer type) {
						chatType = type;
					}
				});
			}
		}

		// Closes an open emoticon panel that belonged to the previous view.
		if (ChatUtils.keyboardVisible) {
			AppGuiManager.getInstance().hideEmoticons();
		}
	}

	/**
	 * Header and footer views are looked up in parentView. The connection, maintenance and
	 * update-required views are found through the layer's own findViewById, which also searches
	 * parentView as a child.
	 */
	private void bindViews() {
		closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId(
				"sdk_mobo_header_menu_back_arrow_ll_close"));
		backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId(
				"sdk_mobo_header_menu_back_arrow_ll_back"));
		adminButton = (LinearLayout) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_home_admin_group"));
		settingButton = (RelativeLayout) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_setting"));
		titleText =
				(TextView) parentView.findViewById(ResourceHelper.getIdId(
						"sdk_mobo_header_menu_back_arrow_tv_title"));
		noMessageLayout = (LinearLayout) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_rl_nomsg"));
		noActiveLayout = (LinearLayout) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_ll_no_active"));
		messageList = (PullListView) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_lv_content"));
		footerLayout =
				(RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("footerChat"));
		noActiveText = (TextView) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_tv_no_active"));
		noMessageText =
				(TextView) parentView.findViewById(ResourceHelper.getIdId(
						"sdk_mobo_menu_chat_compose_chat_tv_nomsg"));
		wantToSayText = (TextView) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_tv_nomsg_want_to_say"));
		activeButton =
				(Button) parentView.findViewById(ResourceHelper.getIdId(
						"sdk_mobo_menu_chat_compose_chat_btn_active"));
		inputEditText = (EditText) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_footer_menu_chat_compose_et_input"));
		submitButton = (Button) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_footer_menu_chat_compose_btn_submit"));
		emoticonButton = (ImageView) parentView.findViewById(
				ResourceHelper.getIdId("sdk_mobo_footer_menu_chat_compose_iv_emoticon"));

		connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatusText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));

		notMaintenanceLayout = (RelativeLayout) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_rl_not_maintenance"));
		maintenanceLayout = (LinearLayout) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_ll_server_maintenance"));
		maintenanceText = (TextView) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_tv_server_maintenance"));
		updateRequiredLayout = (LinearLayout) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_ll_update_required"));
		updateRequiredText = (TextView) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_tv_update_required"));
		updateRequiredButton = (Button) findViewById(
				ResourceHelper.getIdId("sdk_mobo_menu_chat_compose_chat_btn_update_required"));
	}

	/**
	 * Wires click, touch and pull listeners, then sets up the header.
	 */
	private void setListeners() {
		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		adminButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		emoticonButton.setOnClickListener(this);
		noMessageLayout.setOnTouchListener(this);
		messageList.setOnTouchListener(this);
		messageList.setPullListViewListener(this);
		activeButton.setOnClickListener(this);
		updateRequiredButton.setOnClickListener(this);
		// Ids longer than 25 characters are cut, so a 30-character id shows its first 25
		// characters plus "...". The length check comes first, so a long id in the support room is
		// cut instead of showing the support user's name in red.
		String title = ChatSessionManager.getInstance().getUserId();
		titleText.setTextColor(
				MoboSDK.getInstance().getActivity().getResources().getColor(
						ResourceHelper.getColorId("c_black_2")));
		if (title.length() > 25) {
			title = title.substring(0, 25) + "...";
			titleText.setText(title);
		} else if (chatId.equals(ChatSessionManager.getInstance().getGroupId())) {
			titleText.setText(ChatSettings.getInstance().getSupportUser().getFullname());
			titleText.setTextColor(Color.RED);
		} else {
			titleText.setText(ChatSessionManager.getInstance().getUserId());
		}

		submitButton.setText(
				MoboSDK.getInstance().getActivity().getString(
						ResourceHelper.getStringId("menu_chat_compose_message_chat_send")));
		// Pull-to-load is turned off when 10 or fewer rows are loaded. At construction the lists
		// are still empty, so it starts off.
		if (chatType == 1) {
			if (groupMessages != null && groupMessages.size() <= 10) {
				messageList.setPullRefreshEnable(false);
			}
		} else if (messages != null && messages.size() <= 10) {
			messageList.setPullRefreshEnable(false);
		}
		settingButton.setVisibility(View.VISIBLE);
		// Group pages show the admin button in place of settings. The support room hides both
		// settings and back.
		if (chatType == 1) {
			if (recentChat != null && recentChat.getIsGroupPage() == 1) {
				adminButton.setVisibility(View.VISIBLE);
				settingButton.setVisibility(View.INVISIBLE);
			} else {
				adminButton.setVisibility(View.GONE);
				settingButton.setVisibility(View.VISIBLE);
			}
			backButton.setVisibility(View.VISIBLE);
		} else {
			if (ChatSessionManager.getInstance().getGroupId().equals(chatId)) {
				settingButton.setVisibility(View.INVISIBLE);
				backButton.setVisibility(View.INVISIBLE);
			} else {
				settingButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
			}
		}

		checkConnectionStatus();

	}

	/**
	 * Shows the banner that matches the stored connection state. In the connected state the banner
	 * is hidden again after 2000 ms through handler.
	 */
	private void checkConnectionStatus() {
		try {
			int status = ChatSettings.getInstance().getConnectionState();
			switch (status) {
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
				}, 2000);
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
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "checkConnectionStatus Error: " + e.getMessage());
		}
	}

	/**
	 * Ends the pull animation, stamps the current time, and turns pull-to-load back on for the
	 * next page.
	 */
	private void refreshList() {
		messageList.stopRefresh();
		messageList.setRefreshTime(ChatUtils.formatTime(System.currentTimeMillis()));
		messageList.setPullRefreshEnable(true);
	}

	/**
	 * Does nothing without a group id. chatType 0 opens the single-chat status screen. Any other
	 * value, including -1, opens the group screen. Cached messages of other groups are then
	 * purged.
	 */
	private void openChatSettings() {
		if (ChatSessionManager.getInstance().getGroupId() != null && !ChatSessionManager.getInstance()
				.getGroupId()
				.isEmpty()) {
			if (chatType == 0) // single chat
			{
				AppGuiManager.getInstance().showChatStatus();
			} else // group chat
			{
				AppGuiManager.getInstance().showChatImage();
			}
			ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();
		}
	}

	/**
	 * Shows the waiting dialog and fetches support messages up to now. Code "1" is decrypted into
	 * UserMessage rows, and each row with text is saved to ChatDbHelper and put at the front of
	 * messages. Code "2" or a parse error shows the no-message screen. Code "-1000" only records
	 * the maintenance flag and message in ChatSettings.
	 */
	private static void getSupportMessage() {
		try {
			AppUtils.showWaitingDialog();

			ChatApi.getInstance().getSupportMessages(System.currentTimeMillis(), new ResultListener<String>() {
				@Override
				public void onSuccess(String message) {
					AppUtils.hideWatingDialog();
					try {
						Message response = Message.GSON.fromJson(message, Message.class);
						if ("1".equals(response.getCode())) {

							String decryptedResponse =
									SecurityUtils.decryptRC4(
											ChatSettings.getInstance().getSessionKey(),
											response.getData().toString());
							Type fooType =
									new TypeToken<List<UserMessage>>() {
									}
											.getType();
							List<UserMessage> userMessages =
									Message.GSON.fromJson(decryptedResponse, fooType);
							if (userMessages != null) {
								for (UserMessage item : userMessages) {

									ChatPayload payload = Message.GSON.fromJson(item.getContent(), ChatPayload.class);
									// Rows whose payload has no text are skipped here, unlike in
									// loadChatHistory.
									if (payload.getMessage() != null) {
										String message2 = URLDecoder.decode(payload.getMessage(), "UTF-8");
										ChatMessage chatMessage = new ChatMessage(payload.getTime(),
												message2,
												item.getUserId(),
												payload.getRoomId(),
												payload.getTime(),
												0,
												payload.getChatId(),
												item.getUserId().equals(UserSession.getInstance().getUserId()) ?
														0 :
														1,
												1);
										// The exact server notice text makes the row type 7.
										if (message2.equals("<server_notify>issue done")) {
											chatMessage.setType(7);
										}
										ChatDbHelper.saveMessage(chatMessage);
										// Inserting at index 0 reverses the reply order. A reply
										// of a, b, c becomes c, b, a ahead of any rows already
										// present.
										messages.add(0, chatMessage);
									}
								}

								// This local variable hides the static pendingMessage. The adapter
								// gets the newest stored message of the group as its last message.
								ChatMessage pendingMessage =
										ChatDbHelper.getLastGroupMessage(ChatSessionManager.getInstance()
												.getGroupId());

								chatAdapter.updateMessages(messages, pendingMessage);
								showMessageList();
							} else {
								showNoMessage();
							}
						} else if ("2".equals(response.getCode())) {
							showNoMessage();
						} else if ("-1000".equals(response.getCode())) {
							SdkLogger.getInstance().error(TAG, "Server maintain [Code = -1000]");
							ChatSettings.getInstance().setMaintenance(true);
							ChatSettings.getInstance().setMaintenanceMessage(response.getMsg());
						}
					} catch (Exception e) {
						showNoMessage();
						SdkLogger.getInstance().error(TAG, "Get support messages error: " + e.getMessage());
					}
				}

				@Override
				public void onFail(String message) {
					SdkLogger.getInstance().error(TAG, "getSupportMessage onFail: " + message);
					AppUtils.hideWatingDialog();
				}
			});
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "getSupportMessage Error: " + e.getMessage());
		}
	}

	/**
	 * A user with an empty phone number is sent to the phone input layer. Otherwise the number is
	 * checked: a null reply shows the network error dialog, a null code or "500060" opens the
	 * invalid-phone layer, and any other code opens the activation layer. A failed request does
	 * nothing.
	 */
	private void activateChat() {
		if ("".equals(UserSession.getInstance().getPhoneNumber())) {
			AppGuiManager.getInstance().showLayer(new GuestInputPhoneLayer(MoboSDK.getInstance().getActivity()));
		} else {
			MoboApi.getInstance().checkPhone(
					UserSession.getInstance().getPhoneNumber(),
					new ResultListener<String>() {
						@Override
						public void onSuccess(String message) {
							Message response = Message.fromJson(message, Message.class);
							if (response == null) {
								Activity activity = MoboSDK.getInstance().getActivity();
								AppGuiManager.getInstance().showOKDialog(
										activity.getResources()
												.getString(ResourceHelper.getStringId(
														"error_dialog_network_fail")),
										activity.getResources()
												.getString(ResourceHelper.getStringId(
														"error_dialog_title")),
										activity.getResources()
												.getString(ResourceHelper.getStringId(
														"error_dialog_button")));
							} else if (response.getCode() == null || "500060".equals(response.getCode())) {
								AppGuiManager.getInstance().showLayer(
										new ActivePhoneInvalidLayer(
												MoboSDK.getInstance().getActivity()));
							} else {
								AppGuiManager.getInstance().showLayer(
										new ActiveAccountLayer(MoboSDK.getInstance().getActivity()));
							}
						}

						@Override
						public void onFail(String message) {

						}
					});
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Sends the collected unknown sender ids before the screens are cleared and the layer
		// closes.
		if (view == this.closeButton) {
			storeUnfriendList(unfriendUserIds);
			ChatUtils.clearShownScreens();
			closeButtonPressed();
		} else if (view == this.backButton) {

			// Back hides the keyboard, resets the shown flags and clears the list. From the
			// support room it returns to the popup tab that was open, or closes when currentTab is
			// -1. Other rooms go to loading view 1.
			if (ChatUtils.canAcceptText()) {
				ChatUtils.hideSoftInput(inputEditText);
			}
			ChatSessionManager.getInstance().setChatRoomShown(false);
			ChatSessionManager.getInstance().setChatPopupShown(false);
			ChatSessionManager.getInstance().setNoticeViewShown(false);
			messages.clear();
			if (chatId != null && chatId.equals(ChatSessionManager.getInstance().getGroupId())) {
				if (ChatPopupView.currentTab == -1) {
					closeButtonPressed();
				} else {
					AppGuiManager.getInstance().showLoadingView(ChatPopupView.currentTab);
				}
			} else {
				AppGuiManager.getInstance().showLoadingView(1);
			}
			storeUnfriendList(unfriendUserIds);

		} else if (view == this.settingButton) {
			// Settings, submit and admin all need both device connectivity and a live
			// SmartfoxService connection; otherwise the click does nothing.
			if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
				ChatSessionManager.getInstance().setChatRoomShown(false);
				ChatSessionManager.getInstance().setChatPopupShown(false);
				ChatSessionManager.getInstance().setNoticeViewShown(false);
				openChatSettings();
			}
		} else if (view == this.submitButton) {
			if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
				// inputText is captured here, and sendMessage and saveMessageToDb read it later.
				// Whitespace-only text passes TextUtils.isEmpty, but the watcher already keeps the
				// button disabled for it.
				inputText = inputEditText.getText().toString();
				if (!TextUtils.isEmpty(inputText)) {
					showMessageList();
					sendMessage();
				}
			}

		} else if (view == this.emoticonButton) {
			// Alternates between restoring the soft keyboard and switching the input to the
			// emoticon setup.
			if (emoticonShown) {
				emoticonShown = false;
				ChatUtils.toggleSoftInput(inputEditText);
			} else {
				AppGuiManager.getInstance().getMainDialog().clearFocus(AppGuiManager.getInstance().getCurrentLayer());
				ChatUtils.setupChatInput(inputEditText);
				emoticonShown = true;
			}
		} else if (view == this.adminButton) {
			if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
				// Cancel only dismisses the dialog; the second button opens the app with the
				// room's group id and "chat".
				AppGuiManager.getInstance().ShowActionDiaLog(
						MoboSDK.getInstance()
								.getActivity()
								.getResources()
								.getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")),
						MoboSDK
								.getInstance()
								.getActivity()
								.getResources()
								.getString(ResourceHelper.getStringId("sdk_mobo_compose_chat_group_page_dialog_content")),
						MoboSDK
								.getInstance()
								.getActivity()
								.getResources()
								.getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")),
						MoboSDK
								.getInstance()
								.getActivity()
								.getResources()
								.getString(ResourceHelper.getStringId("sdk_mobo_compose_chat_group_page_dialog_btn_open")),
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								AppGuiManager.dialog.dismiss();
							}
						},
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								ChatUtils.openApp(ChatSessionManager.getInstance()
														  .getGroupId(),
												  "chat",
												  UserSession.getInstance().getUserId());
								AppGuiManager.dialog.dismiss();
							}
						});
			}
		} else if (view == this.activeButton) {
			activateChat();
		} else if (view == this.updateRequiredButton) {
			openUpdate();
		}
	}


	@Override
	public void onRefresh() {
		// Turned off first so a second pull cannot start another load while this one runs. It is
		// turned back on only after a full page arrives.
		messageList.setPullRefreshEnable(false);
		if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
			if (messages != null && !messages.isEmpty()) {
				long time = 0;
				try {

					// Asks for rows older than the oldest loaded message. An oldest time of 5000
					// requests up to 4999. With no rows loaded, nothing is requested.
					time = messages.get(0).getTime() - 1;
					ChatApi.getInstance().getOldConversation(ChatSessionManager.getInstance().getGroupId(), time, new ResultListener<String>() {
						@Override
						public void onSuccess(final String message) {
							// The reply is handled 2000 ms later through handler, not straight
							// from the callback.
							handler.postDelayed(new Runnable() {
								@Override
								@SuppressLint("NewApi")
								public void run() {
									try {
										Message response = Message.fromJson(message, Message.class);

										if ("1".equals(response.getCode())) {

											String decryptedData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), response.getData()
													.toString());

											List<ChatMessage> loadedMessages = new ArrayList<ChatMessage>();
											JSONArray jsonMessages = new JSONArray(decryptedData);

											for (int i = 0; i < jsonMessages.length(); i++) {
												JSONObject item = jsonMessages.getJSONObject(i);

												String fromUserId = item.getString("user_id");

												item.getString("full_name");

												item.getString("avatar");

												String serverMessage = item.getString("content");
												String time = item.getString("time");

												ChatPayload payload = Message.fromJson(serverMessage, ChatPayload.class);

												// Builds each row the same way loadChatHistory does:
												// type 6 with the placeholder when there is no text,
												// otherwise decoded text typed 0 or 1 by sender.
												ChatMessage chatMessage = new ChatMessage(
														Long.valueOf(time),
														payload.getMessage() == null ?
																MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper
																		.getStringId("menu_chat_compose_recent_single_media_message")) :
																URLDecoder.decode(payload.getMessage(), "UTF-8"),
														fromUserId,
														ChatSessionManager.getInstance().getGroupId(),
														Long.valueOf(time),
														chatType,
														payload.getChatId(),
														payload.getMessage() == null ? 6 :
														UserSession.getInstance().getUserId().equals(fromUserId) ?
																0 :
																1,
														2);
												loadedMessages.add(chatMessage);
												CachedFriend cachedFriend = ChatDatabase.getInstance().getUser(Long.valueOf(fromUserId));

												if (cachedFriend == null) {
													unfriendUserIds.add(fromUserId);
												}
											}

											// Inserting each row at index 0 in reply order
											// reverses the batch ahead of the current rows. Loaded
											// x, y, z onto m gives z, y, x, m. An empty page
											// leaves pull-to-load off.
											if (!loadedMessages.isEmpty()) {
												for (int i = 0; i < loadedMessages.size(); i++) {
													messages.add(0, loadedMessages.get(i));
												}

												if (chatType == 1) {
													ChatMessage lastMessage = pendingMessage;
													showGroupMessages(messages, lastMessage);
												} else {

													ChatMessage pendingMessage =
															ChatDbHelper.getLastGroupMessage(
																	ChatSessionManager.getInstance()
																			.getGroupId());

													chatAdapter.updateMessages(messages, pendingMessage);
												}

												// Keeps the first child's top offset and selects row
												// pageSize, so the row that was on top stays in
												// place. A short page, for example 6 rows, is taken
												// as the end and turns pull-to-load off. A full page
												// adds 10 to pageOffset and turns it back on.
												View v = messageList.getChildAt(0);
												int top = (v == null) ? 0 : v.getTop();
												if (loadedMessages.size() < 10) {
													pageSize = loadedMessages.size();
													messageList.setSelectionFromTop(pageSize, top);
													messageList.setPullRefreshEnable(false);
												} else {
													pageSize = 10;
													messageList.setSelectionFromTop(pageSize, top);
													pageOffset = pageOffset + 10;
													refreshList();
												}
											}
										} else if ("2".equals(response.getCode())) {

											messageList.setPullRefreshEnable(false);
										}

										loadingMore = false;
									} catch (Exception e) {
										loadingMore = false;
										SdkLogger.getInstance().error(TAG, "Load more chat message error:" + e.getMessage());
									}
								}
							}, 2000);
						}

						@Override
						public void onFail(String message) {

						}
					});
				} catch (Exception e) {
				}
			}
		}
	}


	/**
	 * A touch on the list or on the empty-state area hides the keyboard and the emoticon panel. It
	 * returns false so the list still scrolls and handles clicks.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (view == this.noMessageLayout) {
			if (ChatUtils.canAcceptText()) {
				ChatUtils.hideSoftInput(inputEditText);
			}
			if (ChatUtils.keyboardVisible) {
				AppGuiManager.getInstance().hideEmoticons();
				ChatUtils.keyboardVisible = false;
			}
		}else if (view == this.messageList) {
			if (ChatUtils.canAcceptText()) {
				ChatUtils.hideSoftInput(inputEditText);
				inputEditText.clearFocus();
			}
			if (ChatUtils.keyboardVisible) {
				AppGuiManager.getInstance().hideEmoticons();
				ChatUtils.keyboardVisible = false;
			}
		}
		emoticonShown = false;
		return false;
	}


	/**
	 * Submit is enabled only when trimmed text is non-empty, so "   " disables it. reloadData
	 * calls this again, which adds a second watcher with the same effect.
	 */
	private void setupInputWatcher() {
		inputEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable editable) {
				if (editable != null && editable.toString().trim().length() > 0) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}
		});

		inputEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean hasFocus) {

						// Focusing the input closes an open emoticon panel so it does not overlap
						// the keyboard.
						if (hasFocus) {
							if (ChatUtils.keyboardVisible) {
								AppGuiManager.getInstance().hideEmoticons();
								ChatUtils.keyboardVisible = false;
							}
						}
					}
				});
	}

	/**
	 * Hands a what == 1 message to mHandler from the UI thread, and mHandler reloads the history.
	 */
	public static void refreshUi() {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.os.Message msg = new android.os.Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Opens tab 1 of ChatPopupView only when the device has connectivity.
	 */
	private void openUpdate() {
		if (AppUtils.checkConn(getContext())) {
			AppGuiManager.getInstance().showLayer(new ChatPopupView(MoboSDK.getInstance().getActivity(), 1));
		}
	}

	/**
	 * Empties the stored sender map and writes it back to ChatSettings. A null map is written back
	 * as null.
	 */
	private static void clearUnreadCounts() {
		lastMessageIds = ChatSettings.getInstance().getExtraParams();
		if (lastMessageIds != null && lastMessageIds.size() > 0) {
			lastMessageIds.clear();
		}
		ChatSettings.getInstance().setExtraParams(lastMessageIds);
	}

	/**
	 * Hides the list and shows the empty state. The support room gets the support texts, and other
	 * rooms get the general ones. The keyboard is hidden when the input can accept text.
	 */
	private static void showNoMessage() {
		notMaintenanceLayout.setVisibility(View.VISIBLE);
		messageList.setVisibility(View.GONE);
		noMessageLayout.setVisibility(View.VISIBLE);
		maintenanceLayout.setVisibility(View.GONE);
		if (chatId != null && chatId.equals(ChatSessionManager.getInstance().getGroupId())) {
			noMessageText.setText(MoboSDK.getInstance()
										  .getActivity()
										  .getString(ResourceHelper.getStringId(
												  "menu_chat_support_no_message_title")));
			wantToSayText.setText(MoboSDK.getInstance()
										  .getActivity()
										  .getString(
												  ResourceHelper.getStringId(
														  "menu_chat_support_no_message_title_want_to_say")));
		} else {
			noMessageText.setText(
					MoboSDK.getInstance().getActivity().getString(
							ResourceHelper.getStringId("menu_chat_compose_message_chat_no_mess")));
			wantToSayText.setText(
					MoboSDK.getInstance().getActivity().getString(
							ResourceHelper.getStringId("menu_chat_compose_message_chat_no_mess_want_to_say")));
		}
		if (ChatUtils.canAcceptText()) {
			ChatUtils.hideKeyboard(MoboSDK.getInstance().getActivity());
		}
	}

	/**
	 * Does nothing until the views are bound, so static callers are harmless before the first
	 * layer exists.
	 */
	private static void showMessageList() {
		if (messageList != null && noMessageLayout != null && maintenanceLayout != null) {
			notMaintenanceLayout.setVisibility(View.VISIBLE);
			messageList.setVisibility(View.VISIBLE);
			noMessageLayout.setVisibility(View.GONE);
			maintenanceLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the previous maintenance text when ChatSettings has none.
	 */
	private static void showMaintenance() {
		if (messageList != null && noMessageLayout != null && maintenanceLayout != null) {
			notMaintenanceLayout.setVisibility(View.GONE);
			messageList.setVisibility(View.GONE);
			noMessageLayout.setVisibility(View.GONE);
			maintenanceLayout.setVisibility(View.VISIBLE);
			adminButton.setVisibility(View.GONE);
			String message = ChatSettings.getInstance().getMaintenanceMessage();
			if (message != null) {
				maintenanceText.setText(message);
			}
			titleText.setText(MoboSDK.getInstance().getActivity().getString(
					ResourceHelper.getStringId("menu_chat_support")));
		}
	}

	/**
	 * Shown by reloadData for inactive users. It hides the footer, settings and back so only the
	 * notice remains.
	 */
	private void showNotActive() {
		noActiveLayout.setVisibility(View.VISIBLE);
		noMessageLayout.setVisibility(View.GONE);
		messageList.setVisibility(View.GONE);
		noActiveText.setText(String.format(
				MoboSDK.getInstance().getActivity().getString(
						ResourceHelper.getStringId("menu_chat_account_not_active")),
				UserSession.getInstance().getUserId()));
		footerLayout.setVisibility(View.GONE);
		titleText.setText(MoboSDK.getInstance().getActivity().getString(
				ResourceHelper.getStringId("menu_chat_support")));
		settingButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
	}

	/**
	 * The title is the literal "Support" in red, and the user id is formatted into the localized
	 * level-fail text.
	 */
	private void showLevelFail() {
		noMessageLayout.setVisibility(View.GONE);
		updateRequiredLayout.setVisibility(View.VISIBLE);
		footerLayout.setVisibility(View.GONE);
		titleText.setText("Support");
		titleText.setTextColor(Color.RED);
		settingButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		updateRequiredText.setText(String.format(MoboSDK.getInstance().getActivity().getString(
				ResourceHelper.getStringId("menu_chat_account_level_fail")),
												 UserSession.getInstance().getUserId()));
		maintenanceLayout.setVisibility(View.GONE);
		adminButton.setVisibility(View.GONE);
	}


	/**
	 * Builds the outgoing message with sendTime as its id, time and cid, and stores it with status
	 * -2 when offline, otherwise 3. It is then shown, recorded as the session's last message, and
	 * the input is cleared, which disables submit through the watcher.
	 */
	private void saveMessageToDb() {
		SdkLogger.getInstance().debug(TAG, "Save db and update layout into chat screen");
		sendTime = System.currentTimeMillis();
		pendingMessage = new ChatMessage();

		try {

			// a message written while offline is stored as failed
			boolean failed = !AppUtils.checkConn(MoboSDK.getInstance().getActivity()) ||
					!SmartfoxService.isConnected();

			pendingMessage.setId(sendTime);
			pendingMessage.setMessage(inputText);
			pendingMessage.setFromUserId(UserSession.getInstance().getUserId());
			pendingMessage.setGroupId(ChatSessionManager.getInstance().getGroupId());
			pendingMessage.setTime(sendTime);
			pendingMessage.setIsGroup(chatType);
			pendingMessage.setCid(String.valueOf(sendTime));
			pendingMessage.setType(0);
			pendingMessage.setStatus(failed ? -2 : 3);

			ChatDatabase.getInstance().addChatMessage(pendingMessage);

			addMessageToList(pendingMessage, messages);

			ChatSessionManager.getInstance().setLastMessage(pendingMessage);
			inputEditText.setText("");

			// The conversation summary keeps 40 characters, so a 50-character text is stored as
			// its first 40 plus "...". In group chats it is prefixed with the sender's name in
			// bold HTML.
			String summaryMessage =
					(inputText.length() >
							40) ? inputText.substring(0, 40) + "..." : inputText;

			if (chatType == 1) {

				summaryMessage =
						"<font color=#000000><b>" +
								UserSession.getInstance().getFullname() +
								"</b></font>: " +
								summaryMessage;
			}

			// When a conversation record exists, it gets the summary and time, is marked -1 for a
			// failed send, and is saved. The room record is renamed to the current title text.
			ChatConversation groupInfo = ChatDatabase.getInstance().getGroup(ChatSessionManager.getInstance().getGroupId());

			if (groupInfo != null) {
				SdkLogger.getInstance().debug(TAG, "Store chat recent and group member into db");
				groupInfo.setLastMessage(summaryMessage);
				groupInfo.setLastTime(sendTime);

				if (failed) {
					groupInfo.setIsRead(-1);
				}

				ChatDatabase.getInstance().putGroup(groupInfo);

				GroupInfo recent = ChatDatabase.getInstance().getRoom(ChatSessionManager.getInstance().getGroupId());
				recent.setName(titleText.getText().toString());
				ChatDatabase.getInstance().putRoom(recent);
			} else {
				SdkLogger.getInstance().debug(TAG, "model recent chat is null");
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "DB error: " + e.getMessage());
		}
	}


	/**
	 * Reuses a layer for active users. It runs the same setup as the constructor, but turns
	 * pull-to-load on first, defaults settings to invisible, and hides the admin button for single
	 * chats. It then reloads history. Inactive users get the not-active screen.
	 */
	public void reloadData() {
		if (UserSession.getInstance().isActive()) {

			String title = ChatSessionManager.getInstance().getUserId();
			try {
				updateConnectionStatus(ChatSettings.getInstance().getConnectionState());
				ChatSessionManager.getInstance().setChatRoomShown(true);
				ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

				showMessageList();
				// init data
				initData();

				messageList.setPullRefreshEnable(true);
				titleText.setTextColor(MoboSDK.getInstance().getActivity().getResources()
											   .getColor(ResourceHelper.getColorId("c_black_2")));
				if (title.length() > 25) {
					title = title.substring(0, 25) + "...";
					titleText.setText(title);
				} else if (chatId.equals(ChatSessionManager.getInstance().getGroupId())) {
					titleText.setText(ChatSettings.getInstance().getSupportUser().getFullname());
					titleText.setTextColor(Color.RED);
				} else {
					titleText.setText(ChatSessionManager.getInstance().getUserId());
				}

				submitButton.setText(MoboSDK.getInstance().getActivity().getString(
						ResourceHelper.getStringId("menu_chat_compose_message_chat_send")));

				settingButton.setVisibility(View.INVISIBLE);
				if (chatType == 1) {
					if (recentChat != null && recentChat.getIsGroupPage() == 1) {
						adminButton.setVisibility(View.VISIBLE);
						settingButton.setVisibility(View.INVISIBLE);
					} else {
						adminButton.setVisibility(View.GONE);
						settingButton.setVisibility(View.VISIBLE);
					}
					backButton.setVisibility(View.VISIBLE);
				} else {
					adminButton.setVisibility(View.GONE);
					if (ChatSessionManager.getInstance().getGroupId().equals(chatId)) {
						settingButton.setVisibility(View.INVISIBLE);
						backButton.setVisibility(View.INVISIBLE);
					} else {
						settingButton.setVisibility(View.VISIBLE);
						backButton.setVisibility(View.VISIBLE);
					}
				}

				if (inputEditText != null) {
					inputEditText.setText("");
					// Adds a second identical text watcher to the same input.
					setupInputWatcher();
				}

				// Runs last, after initData has set chatId and chatType, which decide how the
				// reply is drawn.
				loadChatHistory(System.currentTimeMillis());

			} catch (Exception e) {
				SdkLogger.getInstance().error(TAG, "initData error: " + e.getMessage());
			}
		} else {
			showNotActive();
		}
	}

}
