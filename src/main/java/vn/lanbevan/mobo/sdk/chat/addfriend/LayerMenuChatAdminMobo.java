/*
 * Shows a chat layer that lists the system notices stored for group "2", lets the user delete some
 * or all of them, and pulls more from the server with pull-to-refresh. The notice list, its
 * adapter, the list view, the confirm bar, the connection banner and lastMessageTime are static,
 * so the static handler and the static methods read the same state as the instance. The
 * constructor must run first: it finds the views, creates the delay handler and then asks mHandler
 * to load the list. Local rows live in ChatDatabase and server changes go through ChatApi; the
 * local list is changed only after the server reply carries code "1".
 */
package vn.lanbevan.mobo.sdk.chat.addfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import vn.lanbevan.mobo.model.ModelGameMessage;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.adapter.ChatHistoryAdapter;
import vn.lanbevan.mobo.sdk.chat.adapter.FriendRequestAdapter;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.utils.PullListView;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Layer that hosts the notice list; it handles its own header and delete-bar clicks and acts as
 * the pull-to-refresh listener of the list view.
 */
public class LayerMenuChatAdminMobo extends LayerBase implements OnClickListener, PullListView.OnRefreshListener
{
	private static String TAG = "LayerMenuChatAssistantMobo";

	/**
	 * Variables
	 */
	private static List<MoboMessage> messages;
	/**
	 * Messages for the single-delete flow: their cids are joined and sent to the server, and on
	 * success the same objects are removed from messages. It is created empty in setupListView.
	 */
	private static List<MoboMessage> deletedList;
	/**
	 * Replaced by a new adapter on every full load, so static callers always reach the adapter of
	 * the most recent load.
	 */
	private static ChatHistoryAdapter messageAdapter;

	/**
	 * Set on entering and leaving delete mode; the flag the adapter actually reads is
	 * ChatHistoryAdapter.isCompact.
	 */
	private boolean deleteMode;
	/**
	 * Time of the last element of messages, passed to getSystemMessages as the starting point of a
	 * refresh; it is only updated when that list is non-empty.
	 */
	private static long lastMessageTime;
	/**
	 * Created in setupListView with the no-argument constructor, so it posts the delayed banner
	 * hide and refresh work to the looper of the thread that built the layer.
	 */
	private static Handler handler;

	private Activity mActivity;


	/**
	 * UI-Layout
	 */
	private LinearLayout closeButton;
	private LinearLayout backButton;
	private LinearLayout deleteButton;
	private LinearLayout backDeletingButton;
	private LinearLayout deleteSingleSubButton;
	private LinearLayout deleteSingleButton;
	private LinearLayout deleteAllButton;
	private LinearLayout deleteAllSubButton;
	private TextView titleText;
	/**
	 * Static so the delete callbacks can hide it after the server confirms.
	 */
	private static FrameLayout deleteConfirmLayout;

	/**
	 * Static because mHandler and other static code set its adapter; it must be found before the
	 * first load message is handled.
	 */
	private static PullListView noticeListView;

	private static RelativeLayout connectionLayout;
	private static TextView connectionStatusText;

	/**
	 * Loads the list on message 1. Handler(Callback) without a Looper binds to the looper of the
	 * thread that initializes this class.
	 */
	public static Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
				{
					// The rows are read before the purge runs, so the group filter below, not the
					// purge, decides what is shown.
					List<MoboMessage> list = ChatDatabase.getInstance().getMembers();
					try 
					{
						ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();
						
						messages = new ArrayList<MoboMessage>();
						if (list != null && !list.isEmpty())
						{
							for (MoboMessage msg1 : list) 
							{
								// Only group "2" rows are kept; every other row is logged and
								// dropped.
								if ("2".equals(msg1.getGroupId()))
								{
									messages.add(msg1);
								}
								
								Log.d(TAG, "Mobo message: " + msg1.toString());
							}
							
						}
						messageAdapter = new ChatHistoryAdapter(MoboSDK.getInstance().getActivity(), messages);
						noticeListView.setAdapter(messageAdapter);
						if(messages != null && messages.size() > 0)
						{
							// With an empty list lastMessageTime keeps its previous value, so a
							// later refresh reuses the old starting point.
							lastMessageTime = Long.valueOf(messages.get(messages.size() -1).getTime());
						}
					} 
					catch (Exception e) 
					{
						// A failed load is only logged; the list view keeps whatever adapter it
						// had before.
						Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + e.getMessage());
					}
					break;
				}
					
				default:
					break;
			}
			// Returns true for every what value, so no message falls through to another handler.
			return true;
		}
	});

	/**
	 * Turns the cids into one comma-separated string, e.g. cids "a" and "b" give "a,b," and then
	 * "a,b". A null or empty list returns "".
	 */
	private String joinMessageIds(List<MoboMessage> deletedList) 
	{
		String deletedCsv = "";
		if (deletedList != null && !deletedList.isEmpty())
		{
			List<String> deleteIds = new ArrayList<String>();
			for (MoboMessage item : deletedList) 
			{
				deleteIds.add(item.getCid());
			}
			Iterator<String> it = deleteIds.iterator();
			while (it.hasNext()) 
			{
				deletedCsv += it.next() + ",";
			}
			
			// A non-empty list always leaves a trailing comma, so cutting the last character is
			// safe here.
			int lastComma = deletedCsv.length() - 1;
			deletedCsv = deletedCsv.substring(0, lastComma);
		}
		return deletedCsv;
	}

	/**
	 * Inserts a message at index 0 on the UI thread, while onRefresh appends to the end. It needs
	 * messages and messageAdapter from an earlier load.
	 */
	public static void prependMessage(final MoboMessage msg)
	{
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				messages.add(0, msg);
				messageAdapter.notifyDataSetChanged();
		}});
	}
	
	/**
	 * Maps a state to the banner: 2, 1 and 0 show the connecting, connected and lost-connection
	 * texts, 3 hides it, and other values change nothing. It runs on the UI thread, so any thread
	 * may call it.
	 */
	public static void showConnectionStatus(final int status)
	{
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				switch (status)
				{
					case 2:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connecting")));
						break;

					case 1:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_connected")));
						break;

					case 0:
						connectionLayout.setVisibility(View.VISIBLE);
						connectionStatusText.setText(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_notify_lost_connection")));
						break;
						
					case 3:
						connectionLayout.setVisibility(View.GONE);
						break;
						
					default:
						break;
				}
			}
		});
	};

	
	/**
	 * Leaves delete mode and undoes getButtonDeleteProcess: shows the delete button, hides the
	 * back-deleting button and the confirm bar.
	 */
	private void getButtonBackDeleteProcess()
	{
		// leave delete mode
	    if (!deleteButton.isShown())
	    {
	        deleteButton.setVisibility(View.VISIBLE);
	    }

	    backDeletingButton.setVisibility(View.GONE);
	    deleteConfirmLayout.setVisibility(View.GONE);

	    // The flag is static on the adapter class, so the refresh below is needed to redraw the
	    // rows without delete controls.
	    ChatHistoryAdapter.isCompact = false;
	    deleteMode = false;
	    if (messageAdapter != null)
	    {
	        messageAdapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Clears the admin-notice flag and both friend-request selection flags before calling
	 * showLoadingView(1).
	 */
	private void getButtonBackProcess()
	{
		ChatSessionManager.getInstance().setAdminNoticesShown(false);
		// reset static variables
		FriendRequestAdapter.requestSelectionMode = false;
		FriendRequestAdapter.okRequestSelectionMode = false;
 
		AppGuiManager.getInstance().showLoadingView(1);
	}

	/**
	 * Asks the server to delete the whole conversation "2". A failure is only logged and the
	 * confirm bar stays open; the catch sees only errors thrown when the request is made.
	 */
	private void getButtonDeleteAllProcess()
	{
		try
		{
			// call api to delete all notice.
			ChatApi.getInstance().deleteConversation("2", new ResultListener<String>()
			{
				@Override
				public void onFail(String error)
				{
					Log.e(TAG, "deleteAllSystemMessages onFail");
				}
				
				@Override
				public void onSuccess(String response)
				{
					// Any code other than "1" leaves the database and the list as they are.
					vn.lanbevan.sdk.lib.Message msgResponse = vn.lanbevan.sdk.lib.Message.GSON.fromJson(response, vn.lanbevan.sdk.lib.Message.class);
					if ("1".equals(msgResponse.getCode())) 
					{
						// delete member in local
						ChatDatabase.getInstance().removeMembersByGroupId("2");
						// update admin status
						MoboAdmin admin = ChatDatabase.getInstance().getAdmin("2");
						// If no admin row exists for "2", the rows are still removed and only this
						// flag update is skipped.
						if (admin != null)
						{
							admin.setIsShown(0);
							ChatDatabase.getInstance().putAdmin(admin);
						}
						// update view
						messages.clear();
						messageAdapter.notifyDataSetChanged();
						
						deleteConfirmLayout.setVisibility(View.GONE);
					}
				}
			});
		} 
		catch (Exception e)
		{
			Log.e(TAG, "deleteAllSystemMessages Error: " + e.getMessage());
		}
	}

	/**
	 * Enters delete mode. With no messages it returns at once, so the view never switches into
	 * delete mode on an empty list.
	 */
	private void getButtonDeleteProcess()
	{
		if (messages == null || messages.isEmpty())
		{
			return;
		}
		// delete handling
	    if (!backDeletingButton.isShown())
	    {
	        backDeletingButton.setVisibility(View.VISIBLE);
	    }
	    deleteButton.setVisibility(View.GONE);
	    deleteConfirmLayout.setVisibility(View.VISIBLE);
	    
	    ChatHistoryAdapter.isCompact = true;
	    deleteMode = true;
	    
	    messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows a confirm dialog with title, message, cancel and OK texts from string resources;
	 * cancel only dismisses it, and OK deletes the cids in deletedList.
	 */
	private void getButtonDeleteSingleProcess()
	{
		AppGuiManager
				.getInstance()
				.ShowActionDiaLog(
						MoboSDK.getInstance().getActivity()
								.getResources()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_setting_delete_messsage_title")),
						MoboSDK.getInstance()
						.getActivity()
						.getResources()
						.getString(ResourceHelper.getStringId("menu_chat_admin_mobo_delete_confirm_message")),
						MoboSDK.getInstance()
								.getActivity()
								.getResources()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_setting_delete_messsage_cancel")),
						MoboSDK.getInstance()
								.getActivity()
								.getResources()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_setting_delete_messsage_ok")),
						new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppGuiManager.dialog.dismiss();
							}
						}, new OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								// Built when OK is pressed, so it reflects deletedList at that
								// moment; an empty list sends "".
								final String messageIds = joinMessageIds(deletedList);
								
								try
								{
									// call api to delete notice(s)
									ChatApi.getInstance().deleteSystemMessages(messageIds, new ResultListener<String>()
									{
										
										@Override
										public void onFail(String error)
										{
											Log.e(TAG, "deleteSystemMessages onFail");
										}
										
										@Override
										public void onSuccess(String response)
										{
											vn.lanbevan.sdk.lib.Message msgResponse = vn.lanbevan.sdk.lib.Message.GSON.fromJson(response, vn.lanbevan.sdk.lib.Message.class);
											if ("1".equals(msgResponse.getCode())) 
											{
												// The dialog closes only when the code is "1"; after
												// a failure it stays open.
												AppGuiManager.dialog.dismiss();
												// remove records from local database
												List<String> ids = Arrays.asList(messageIds.split(","));
												ChatDatabase.getInstance().removeMembers(ids);
												// update last message of single notice conversation.
												MoboMessage m = ChatDatabase.getInstance().findSecondLastMemberByUserId("2");
												if (m == null ) 
												{
													MoboAdmin admin = ChatDatabase.getInstance().getAdmin("2");
													if (admin != null) 
													{
														admin.setIsShown(0);
														ChatDatabase.getInstance().putAdmin(admin);
													}
												}
												else
												{
													// update last message if any.
													m.setIsLast(1);
													ChatDatabase.getInstance().putMember(m);
												}
											
												// update view refresh list view.
												messages.removeAll(deletedList);
												
												messageAdapter.notifyDataSetChanged();
												
												deleteConfirmLayout.setVisibility(View.GONE);
											}
										}
									});
								} 
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
	}

	/**
	 * The call order matters: findViews fills the views used next, setupListView sets mActivity
	 * and handler that setupListeners then uses, and the load is queued only once the list view
	 * exists.
	 */
	public LayerMenuChatAdminMobo(Context context)
	{
		super(context);
		Log.d("NEW", "LayerMenuChatAdminMobo");

		// The session marks are set before any load, the same as in reloadMessages.
		ChatSessionManager.getInstance().setAdminNoticesShown(true);
		ChatSessionManager.getInstance().setLastMessageId("2");
		
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_admin_mobo"), null);
		addView(parentView);

		findViews();
		setupListView();
		setupListeners();

		// load admin messages into the list
		Message msg = new Message();
		// The load is sent through mHandler rather than run inline, so it runs on mHandler's
		// looper after the current work ends.
		msg.what = 1;
		mHandler.sendMessage(msg);
		
		adjustLayerSize(parentView);
	}
	
	/**
	 * Applies the font and sizes the layer to 90% of the screen, centred. For 1080x1920: width
	 * 972, height 1728, x = 540 - 486 = 54, y = 960 - 864 = 96.
	 */
	private void adjustLayerSize(View root)
	{	
		AppUtils.applyFontToViews(root);
		
		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = (int) (metrics.widthPixels * 0.9);
		int height = (int) (metrics.heightPixels * 0.9);
		int x = (metrics.widthPixels / 2) - width/2;
		int y = (metrics.heightPixels / 2) - height/2;
		
		AppGuiManager.getInstance().resizeLayer(x, y, width, height);
	}

	/**
	 * Prepares list state and records the list width once layout first finishes.
	 */
	private void setupListView()
	{
		mActivity = MoboSDK.getInstance().getActivity();
		deletedList = new ArrayList<MoboMessage>();
		deleteMode = false;

		handler = new Handler();
		
		// set width for listview.
		noticeListView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				ChatSessionManager.getInstance().setNoticeListWidth(noticeListView.getWidth());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					noticeListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else
				{
					noticeListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Looks up every view by resource name. The connection views are searched from the layer
	 * itself, which contains parentView.
	 */
	private void findViews()
	{
		closeButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
		backButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
		deleteButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_delete"));
		backDeletingButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_ll_back_deleting"));
		
		titleText = (TextView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
		deleteSingleSubButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_ll_delete_single_sub"));
		deleteSingleButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_ll_delete_single"));
		deleteAllButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_ll_delete_all"));
		deleteAllSubButton = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_ll_delete_all_sub"));
		deleteConfirmLayout = (FrameLayout) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_fl_delete_confirming"));
		
		noticeListView = (PullListView) parentView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_lv_notice"));
		
		connectionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_layout"));
		connectionStatusText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_connection_tv_status"));
	}

	/**
	 * Wires clicks and pull-to-refresh, sets the title and shows the current connection state.
	 */
	private void setupListeners()
	{
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		backDeletingButton.setOnClickListener(this);
		deleteSingleSubButton.setOnClickListener(this);
		
		deleteAllButton.setOnClickListener(this);
		deleteSingleSubButton.setOnClickListener(this);
		deleteAllSubButton.setOnClickListener(this);
		
		noticeListView.setPullListViewListener(this);
		noticeListView.setPullRefreshEnable(true);
		noticeListView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked position is shifted down by one before indexing, and the range check
				// ignores clicks that map outside messages.
				final int i = position - 1;
				if (messages != null && messages.size() > 0 && i >= 0 && i < messages.size())
				{
					MoboMessage msg = messages.get(i);
					// Messages with activity type "1" do nothing on click; others call openApp
					// with their group id, "admin" and the session user id.
					if (!"1".equals(msg.getActivityType()))
					{
						ChatUtils.openApp(msg.getGroupId(), "admin", UserSession.getInstance().getUserId());
					}
				}
			}
		});
		
		titleText.setText(mActivity.getResources().getString(ResourceHelper.getStringId("menu_chat_admin_mobo_title")));
		// Hidden on setup and again in reloadMessages; only getButtonBackDeleteProcess shows it
		// again.
		deleteButton.setVisibility(View.GONE);
		
		updateConnectionStatus();
	}
	
	/**
	 * Shows the banner for the state in ChatSettings. State 1 shows "connected" and hides the
	 * banner 2000 ms later through handler, which must already exist. Exceptions are swallowed.
	 */
	private void updateConnectionStatus()
	{
		try
		{
			switch (ChatSettings.getInstance().getConnectionState())
			{
				case 2:
					showConnectionStatus(2);
					break;

				case 1:
					showConnectionStatus(1);
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionStatus(3);
						}
					}, 2000L);
					break;

				case 0:
					showConnectionStatus(0);
					break;
					
				case 3:
					showConnectionStatus(3);
					break;
					
				default:
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stops the pull animation and stamps the refresh time with the current clock.
	 */
	private void finishRefresh()
	{
		noticeListView.stopRefresh();
		noticeListView.setRefreshTime(ChatUtils.formatTime(System.currentTimeMillis()));
	}

	/**
	 * The base class sees the click first, and double clicks are ignored. Every delete action also
	 * needs checkConn and a live SmartfoxService connection; otherwise the click does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		if(!AppUtils.isDoubleClick())
		{
			if (v == backButton)
			{
				getButtonBackProcess();
			}
			else if (v == closeButton)
			{
				// Besides closing, clears the same session and selection flags as the back button.
				this.closeButtonPressed();

				ChatSessionManager.getInstance().setAdminNoticesShown(false);
				FriendRequestAdapter.requestSelectionMode = false;
				FriendRequestAdapter.okRequestSelectionMode = false;
			}
			else if (v == deleteButton)
			{
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
				{
		        	getButtonDeleteProcess();
		        }
			}
			else if (v == backDeletingButton)
			{
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
				{
		        	getButtonBackDeleteProcess();
		        }
			}
			else if (v == deleteSingleSubButton)
			{
				 if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
				 {
		        	getButtonDeleteSingleProcess();
		         }
			}
			else if (v == deleteAllButton)
			{
			    if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
			    {
		        	getButtonDeleteAllProcess();
		         }
			}
			else if (v == deleteAllSubButton)
			{
			    if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
			    {
		        	getButtonDeleteAllProcess();
		         }
			}
		}
	}

	/**
	 * Waits 2000 ms, then, if online, asks for group "2" messages from lastMessageTime. A response
	 * with code "1" has its data decrypted with the session key and parsed as a list of
	 * SystemMessageSender.
	 */
	@Override
	public void onRefresh()
	{
		handler.postDelayed(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected())
				{
					try
					{
						ChatApi.getInstance().getSystemMessages(lastMessageTime, "2", new ResultListener<String>()
						{
							@Override
							public void onFail(String error)
							{
								finishRefresh();
							}
							
							@Override
							public void onSuccess(String response)
							{
								try
								{
									ModelGameMessage msgResponse = vn.lanbevan.sdk.lib.Message.GSON.fromJson(response, ModelGameMessage.class);
									if ("1".equals(msgResponse.getCode()))
									{
										String decryptedData = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msgResponse.getData());
										Type listType = new TypeToken<List<SystemMessageSender>>() {}.getType();
										List<SystemMessageSender> list = vn.lanbevan.sdk.lib.Message.GSON.fromJson(decryptedData, listType);
										
										MoboMessage msg = null;
										List<MoboMessage> moboMsgList = new ArrayList<MoboMessage>();
										if (list != null && !list.isEmpty())
										{
											for (SystemMessageSender item : list)
											{
												// Each item's content is a JSON ChatPayload, and its
												// text is URL-decoded as UTF-8 before the
												// MoboMessage is built with 1 as its last argument.
												ChatPayload payload = vn.lanbevan.sdk.lib.Message.GSON.fromJson(item.getContent(), ChatPayload.class);
												msg = new MoboMessage(payload.getTime().longValue(),
														item.getUserId(), 
														item.getFullname(), item.getAvatar(), payload.getRoomId(),
														URLDecoder.decode(payload.getMessage(), "UTF-8"),
														item.getTime(),
														payload.getChatId(),
														payload.getActivityType(),
														1);
												ChatDatabase.getInstance().putMember(msg);
												// Every item is written to the database, but an item
												// already equal to one in the list is not added to
												// the view a second time.
												if (!messages.contains(msg))
												{
													messages.add(msg);
												}
											}
											
											// Updated only when the server returned items, taking
											// the time of the last list element after appending.
											lastMessageTime = Long.valueOf(messages.get(messages.size() -1).getTime());
											
											messageAdapter.notifyDataSetChanged();
											finishRefresh();
										}
									}
								}
								catch (Exception e)
								{
									Log.e(TAG, "getSystemConversations Error: " + e.getMessage());
								}
							}
						});
					}
					catch (Exception e)
					{
					}
				}
				// Runs whether or not the connection check passed, so the pull animation stops
				// even offline.
				finishRefresh();
			}
		}, 2000L);
	}
	
	/**
	 * Public entry that resets delete mode and the session marks, then rebuilds the list from the
	 * database at once. It purges before reading and, unlike the handler path, leaves
	 * lastMessageTime unchanged.
	 */
	public void reloadMessages()
	{
		updateConnectionStatus();
		
		getButtonBackDeleteProcess();
		
		ChatSessionManager.getInstance().setAdminNoticesShown(true);
		ChatSessionManager.getInstance().setLastMessageId("2");

		deleteButton.setVisibility(View.GONE);
		noticeListView.setPullRefreshEnable(true);
		
		try 
		{
			ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();
			
			List<MoboMessage> list = ChatDatabase.getInstance().getMembers();
			messages = new ArrayList<MoboMessage>();
			if (list != null && !list.isEmpty())
			{
				for (MoboMessage msg1 : list) 
				{
					if ("2".equals(msg1.getGroupId()))
					{
						messages.add(msg1);
					}
					
					Log.d(TAG, "Mobo message: " + msg1.toString());
				}
				
			}
			// A new adapter replaces the static one, so later prependMessage and refresh calls
			// update this list.
			messageAdapter = new ChatHistoryAdapter(MoboSDK.getInstance().getActivity(), messages);
			noticeListView.setAdapter(messageAdapter);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "UPDATE_ADMIN_MESSAGE Error: " + e.getMessage());
		}
	}
}
