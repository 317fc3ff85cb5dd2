/*
 * Shows a paged list of the current chat group's members in a layer sized to 90% of the screen,
 * and opens a one-to-one chat when a member is tapped. The constructor inflates and sizes the
 * layout, binds views, resets the shared list state and wires listeners, then posts message 1 to
 * the static handler, which fetches page 0. The list, adapter, list view, page counter and
 * connection views are static, so every instance and static callers such as updateConnectionStatus
 * share them, and each new layer overwrites them. Each page arrives from ChatApi as an
 * RC4-encrypted JSON "list" array that is appended to members, and load-more requests the next
 * page after a 2 second delay.
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.GroupMemberAdapter;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.LoadMoreListViewFriend;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class LayerMenuChatSettingGroupMembers extends LayerBase implements View.OnClickListener, LoadMoreListViewFriend.OnLoadMoreListener
{
	private static String TAG = "LayerMenuChatSettingGroupMembers";
	// Elements
	private LinearLayout backButton, closeButton;
	/**
	 * Static so the static loader and handler can reach it; findViews reassigns it each time a
	 * layer is built.
	 */
	private static LoadMoreListViewFriend memberListView;
	private TextView titleText;
	private static TextView connectionStatus;
	private static RelativeLayout connectionLayout;

	// Data
	private static List<ChatItem> members;
	private static GroupMemberAdapter membersAdapter;

	/**
	 * Zero-based index of the last page requested; initData and reloadMembers reset it to 0, and
	 * only onLoadMore advances it.
	 */
	private static int currentPage = 0;

	/**
	 * Created in initData and used for the 2000 ms delays in refreshConnectionState and
	 * onLoadMore.
	 */
	private Handler delayHandler;

	/**
	 * Static handler created with the class, on the looper of the thread that first loads it. Only
	 * what == 1 does anything: it reloads currentPage. Other values are ignored, and returning
	 * true marks every message as handled.
	 */
	public static Handler mHandler = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				try
				{
					loadGroupMembers(currentPage);
				}
				catch (Exception e)
				{
					// Exceptions thrown while starting the load are logged here rather than
					// crashing the handler.
					SdkLogger.getInstance().error(TAG, "DB Error: " + e.toString());
				}
				break;

			}

			return true;
		}
	});

	public LayerMenuChatSettingGroupMembers(Context context)
	{

		super(context);
		// Marks the member list as shown; leaveChatSettings and startOneToOneChat clear the flag
		// again.
		ChatSessionManager.getInstance().setGroupMembersShown(true);
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_setting_group_member_list"), null);
		addView(parentView);
		layoutForScreen(parentView);

		// Initiate data
		findViews();
		// Order matters: setupListeners uses the views from findViews, the adapter from initData
		// and, through refreshConnectionState, the delayHandler from initData.
		initData();

		setupListeners();

		// Load the first page of members
		Message msg = new Message();
		msg.what = 1;
		// Loading through the handler runs it on the handler's next turn and wraps it in the
		// handler's error logging.
		mHandler.sendMessage(msg);
	}

	/**
	 * The group id comes from ChatUtils.generateGroupId with the own user id and the target id. If
	 * ChatDatabase has no room for that id, SmartfoxService is asked to create a group with just
	 * that user. Otherwise the session switches to the cached room and the chat footer is shown. A
	 * null or empty id does nothing.
	 */
	private void startOneToOneChat(String userId)
	{
		if (userId == null || userId.isEmpty())
			return;

		List<String> usersList = new ArrayList<String>();

		// go into chat 1-1
		usersList.add(userId);

		String groupName = ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), usersList.get(0));
		ChatSessionManager.getInstance().setSelectedUserId(userId);

		// get group name from group table by group id
		// if group name is not exist
		if (ChatDatabase.getInstance().getRoom(groupName) == null)
		{
			Log.d(TAG, "Go into chat 1-1 : create group in case not exist in recent get from DB");

			SmartfoxService.createGroup(usersList);
		}
		else
		{
			Log.d(TAG, "Go into chat 1-1 : create group in case exist in recent get from DB");

			// get group info to join an existed
			// group
			GroupInfo group = ChatDatabase.getInstance().getRoom(groupName);
			ChatSessionManager.getInstance().setGroupId(groupName);
			ChatSessionManager.getInstance().setUserId(group.getName());
			ChatSessionManager.getInstance().setAvatar(group.getAvatar());

			ChatBroadcaster.chatType = 0;
			ChatSessionManager.getInstance().setGroupMembersShown(false);
			AppGuiManager.getInstance().showChatFooter();

		}
	}

	/**
	 * Update connection status flag and text in header
	 * 
	 * @param status
	 */
	public static void updateConnectionStatus(final int status)
	{
		// Nothing changes while logged out. The work is posted to the activity's UI thread so
		// callers on any thread can use this. Values outside 0–3 leave the header as it is.
		if (UserSession.getInstance().isLoggedIn())
		{
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					switch (status)
					{
					// 0: lost connection
					// 1: connected
					// 2: connecting
					// 3: hide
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
	 * Requests one page for the session's group id. A reply with code "1" has data decrypted with
	 * the session key, parsed as JSON, and its "list" array deserialized into ChatItems and
	 * appended to members. onFail and other codes leave the list unchanged, and only exceptions
	 * are logged. Load-more rules: on page 0, a total under 20 disables it; on later pages it is
	 * enabled, then disabled if msg.isLastPage(). Example: page 0 with 12 members gives 12 < 20,
	 * so it is disabled; with 20 members it stays enabled.
	 */
	private static void loadGroupMembers(int page)
	{
		try
		{
			ChatApi.getInstance().getGroupMembers(ChatSessionManager.getInstance().getGroupId(), String.valueOf(page), new ResultListener<String>()
			{

				@Override
				public void onFail(String e)
				{
				}

				@Override
				public void onSuccess(String result)
				{
					try
					{
						ModelGameMessage msg = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result, ModelGameMessage.class);

						if ("1".equals(msg.getCode()))
						{

							String adsData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msg.getData().toString());
							JSONObject obj = new JSONObject(adsData);
							JSONArray jArray = obj.getJSONArray("list");
							Type type = new TypeToken<List<ChatItem>>()
							{
							}.getType();
							List<ChatItem> friendsList = vn.lanbevan.sdk.lib.Message.GSON.fromJson(jArray.toString(), type);

							// Items are appended, not replaced, so pages add up; reloadMembers
							// clears the list before requesting page 0 again.
							members.addAll(friendsList);

							if (page == 0)
							{
								// This checks the total size, which equals the size of page 0
								// because initData and reloadMembers empty the list first.
								if (members.size() < 20)
								{
									memberListView.setPullLoadEnable(false);
								}

							}
							else
							{
								// first set to true then can invoke
								memberListView.setPullLoadEnable(true);
								if (msg.isLastPage())
								{
									// if reach end of the item. Set false to
									// disable callback.
									memberListView.setPullLoadEnable(false);
								}

							}

							membersAdapter.updateMembers(members);

							if (page == 0)
							{
								// Only the first page scrolls back to the top; later pages keep
								// the user's position.
								memberListView.setSelection(0);
							}

						}

					}
					catch (Exception e)
					{
						SdkLogger.getInstance().error(TAG, "getGroupMembers error: " + e.getMessage());
					}

				}

			});

		}
		catch (Exception e)
		{
			SdkLogger.getInstance().error(TAG, "getListMembers error: " + e.getMessage());
		}

	}

	/**
	 * Example with a 1080x1920 display: w = 972 and h = 1728, x = 540 - 486 = 54 and y = 960 - 864
	 * = 96, giving a centred layer with equal margins.
	 */
	private void layoutForScreen(View view)
	{
		// adjust view to screen
		AppUtils.applyFontToViews(view);

		// Setup the position of layer
		// resize layer to fixed position
		// layer should be near by center of screen
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager windowManager = MoboSDK.getInstance().getActivity().getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		int w = (int) (displaymetrics.widthPixels * 0.9);
		int h = (int) (displaymetrics.heightPixels * 0.9);
		int x = displaymetrics.widthPixels / 2 - w / 2;
		int y = displaymetrics.heightPixels / 2 - h / 2;
		AppGuiManager.getInstance().resizeLayer(x, y, w, h);
	}

	/**
	 * A fresh list and adapter plus a page reset drop anything loaded by an earlier instance,
	 * since these fields are static.
	 */
	private void initData()
	{
		members = new ArrayList<ChatItem>();
		membersAdapter = new GroupMemberAdapter(getContext(), members);

		delayHandler = new Handler();

		currentPage = 0;
	}

	private void findViews()
	{
		// parse layer
		closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
		backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
		titleText = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
		memberListView = (LoadMoreListViewFriend) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_setting_member_list_lv_members"));

		// These two are looked up from the layer itself, not parentView; the search still covers
		// parentView because it was added as a child.
		connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatus = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));

	}

	private void setupListeners()
	{
		closeButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		memberListView.setAdapter(membersAdapter);
		memberListView.setPullListViewListener(this);
		// Enabled up front; loadGroupMembers turns it off when page 0 is short or the last page
		// arrives.
		memberListView.setPullLoadEnable(true);
		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// A tap does nothing without network or a Smartfox connection, and positions
				// outside the members list are ignored.
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()))
				{
					if (SmartfoxService.isConnected())
					{
						if (position >= 0 && position < members.size())
						{
							startOneToOneChat(members.get(position).getId());
						}

					}
				}

			}
		});

		titleText.setText(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_menu_chat_group_member_title")));

		// Setup connection status
		refreshConnectionState();

	}

	/**
	 * Maps the stored connection state to the header; for "connected" the banner is hidden again
	 * after 2000 ms. Exceptions are swallowed.
	 */
	private void refreshConnectionState()
	{
		try
		{
			switch (ChatSettings.getInstance().getConnectionState())
			{
			// 0: lost connection
			// 1: connected
			// 2: connecting
			// 3: hide
			case 0:
				updateConnectionStatus(0);
				break;
			case 1:
				updateConnectionStatus(1);
				delayHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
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
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Only clears the shown flag and asks AppGuiManager to show the chat image; this layer does
	 * not remove itself here.
	 */
	private void leaveChatSettings()
	{
		ChatSessionManager.getInstance().setGroupMembersShown(false);
		AppGuiManager.getInstance().showChatImage();

	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		if (v == closeButton)
		{
			closeButtonPressed();
		}
		else if (v == backButton)
		{
			leaveChatSettings();
		}
	}

	/**
	 * After 2000 ms the next page is requested only with network and a Smartfox connection.
	 * Otherwise currentPage is not advanced, so the next load-more asks for the same page.
	 * stopLoadMore runs in every case to end the list's loading state.
	 */
	@Override
	public void onLoadMore()
	{
		delayHandler.postDelayed(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{

				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()))
				{
					if (SmartfoxService.isConnected())
					{
						currentPage++;
						Log.d(TAG, "Number of friend pages: " + currentPage);
						loadGroupMembers(currentPage);
					}
				}

				memberListView.stopLoadMore();
			}
		}, 2000);

	}

	/**
	 * Restarts paging from page 0 and refreshes the header. The list is cleared in place, so the
	 * adapter, which holds the same list object, stays in step. Unlike refreshConnectionState, a
	 * "connected" status is not hidden after a delay here.
	 */
	public void reloadMembers()
	{
		ChatSessionManager.getInstance().setGroupMembersShown(true);
		updateConnectionStatus(ChatSettings.getInstance().getConnectionState());
		if (members != null)
			members.clear();
		currentPage = 0;
		memberListView.setPullLoadEnable(true);

		loadGroupMembers(currentPage);
	}

}
