package vn.lanbevan.mobo.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.FriendIdList;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.chat.AccountMenuView;
import vn.lanbevan.mobo.view.chat.ChatNoticeView;
import vn.lanbevan.mobo.view.chat.GameListView;
import vn.lanbevan.mobo.view.chat.UnsupportedView;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.event.view.LayerEvent;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class ChatPopupView extends LayerBase implements View.OnClickListener {
	private static String TAG = "LayerGameList";

	private static LinearLayout composeMessageLayout, addFriendLayout;
	private static RelativeLayout supportLayout;
	private static RelativeLayout notifyLayout;
	private static TextView notifyText;
	private static String notifyMaxText = "999";

	private static List<String> friendIdList;

	/** Set default the select tab is Game */
	public static int currentTab = 0;

	private static int orientation = Configuration.ORIENTATION_PORTRAIT;

	private ImageView closeButton;
	private Context context;
	private TextView titleText;
	private RelativeLayout tabOneLayout, tabTwoLayout, tabThreeLayout,
			tabFourLayout;
	private ImageView tabOneIcon, tabTwoIcon, tabThreeIcon, tabFourIcon;
	private RelativeLayout gameView, chatView, eventView, accountView;
	private ImageView refreshIcon;

	private RelativeLayout mainContainer;
	private RelativeLayout eventLayout;
	public static WebView webView;
	private TextView eventHeaderText;

	public static String currentUrl;

	/** Path of the image that the picker (request 31 or 32) returned to MoboSDK, "" when none */
	public static String selectedImagePath = "";

	private LayerEvent eventLayer;
	private ImageView backIcon;
	private ImageView nextIcon;

	private ResultListener<String> eventListener = new ResultListener<String>() {
		@Override
		public void onFail(String message) {
		}

		@Override
		public void onSuccess(String data) {
			if ("start".equals(data)) {
				Animation rotation = AnimationUtils.loadAnimation(MoboSDK
						.getInstance().getActivity(), ResourceHelper
						.getAnimId("sdk_mobo_rotate_event_layout_reload_button"));

				refreshIcon.setImageResource(ResourceHelper
						.getDrawableId("sdk_mobo_ico_header_browser_refresh_active"));
				refreshIcon.startAnimation(rotation);
			} else if ("finish".equals(data)) {
				refreshIcon.clearAnimation();
				refreshIcon
						.setImageResource(ResourceHelper
								.getDrawableId("sdk_mobo_ico_header_browser_refresh"));
			} else if (data.startsWith("code")) {
				MTSDK.getInstance().callback.onSuccess(data);
			}
			if (webView != null) {
				if (webView.canGoBack()) {
					if (backIcon != null) {
						backIcon.setBackgroundResource(ResourceHelper
								.getDrawableId("back_active_xml"));
					}
				} else {
					if (backIcon != null) {
						backIcon.setBackgroundResource(ResourceHelper
								.getDrawableId("back_selector"));
					}
				}
				if (webView.canGoForward()) {
					if (nextIcon != null) {
						nextIcon.setBackgroundResource(ResourceHelper
								.getDrawableId("next_active_xml"));
					}
				} else {
					if (nextIcon != null) {
						nextIcon.setBackgroundResource(ResourceHelper
								.getDrawableId("next_selector"));
					}
				}
			}
		}
	};
	private ResultListener<Boolean> gameListListener = new ResultListener<Boolean>() {
		@Override
		public void onFail(String message) {
		}

		@Override
		public void onSuccess(Boolean value) {
			gameView = new UnsupportedView(context, 0);
			mainContainer.removeAllViews();
			mainContainer.addView(gameView);
		}
	};

	/*
	 * =====================================================================
	 * INIT VIEW =====================================================================
	 */
	public ChatPopupView(Context context, int defaultTab) {
		super(context);
		this.context = context;

		this.name = "layerGameList";

		currentTab = defaultTab;

		resizeLayout();

		if (currentTab == -1) {
			if (AppUtils.checkConn(context)) {
				loadFriendData();
			} else {
				AppGuiManager.getInstance().showLoadingView(1);
			}
		}
		else {
			this.parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_game_list"), null);

			notifyLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_rl_messages_notification"));
			notifyText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_tv_notify_messages"));
			this.addView(this.parentView);
			initViews(context);
		}
	}

	/*
	 * =====================================================================
	 * NOTIFY ==========================MESSAGES============================
	 * =====================================================================
	 */
	private static void sendNotifyBroadcast(String adminId, String message, String type, int number) {
		try {
			Intent intent;
			String msg = "";

			if ("NON_UNREAD".equals(type)) {
				msg = "{\"type\":\"NON_UNREAD\",\"name\":\"An\", \"message\":\"chat chat\", \"number\":"
						+ String.valueOf(number) + "}";
				intent = new Intent();
				intent.setAction(ChatUtils.getInstance().chatActionName);
				intent.putExtra("message", msg);
				MoboSDK.getInstance().getActivity().sendBroadcast(intent);
				
			} else {
				if (adminId != null && !adminId.isEmpty()) {
					MoboAdmin admin = ChatDatabase.getInstance().getAdmin(
							adminId);

					ChatMessage obj = new ChatMessage();
					obj.setMessage("<font color='#FF8000'>"
										+ admin.getName() + ": " + "</font>"
										+ message);
					String chat_notice = ChatSettings.getInstance().getNumberOfChat();
					if (chat_notice != null && !chat_notice.isEmpty()) {
						obj.setNumber(chat_notice);
					} else {
						obj.setNumber("0");
					}
					obj.setType(type);

					msg = Message.GSON.toJson(obj);
				}
				intent = new Intent();
				intent.setAction(ChatUtils.getInstance().chatActionName);
				intent.putExtra("message", msg);
				MoboSDK.getInstance().getActivity().sendBroadcast(intent);
			}
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "updateNotifyMessage Error: " + e.getMessage());
		}
	}

	public static void updateComposeVisibility(final int type) {
		if (UserSession.getInstance().isActive()) {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					switch (type) {
					case 0: /** hide */
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							composeMessageLayout.setVisibility(View.GONE);
							addFriendLayout.setVisibility(View.GONE);
						}
						break;
					case 1: /** Show */
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							if (ChatSessionManager.getInstance().isNoticeViewShown()) {
								composeMessageLayout.setVisibility(View.VISIBLE);
								addFriendLayout.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
				}
			});
		}
	}

	/*
	 * =====================================================================
	 * LOGIC ======================== S M A R T F O X
	 * =====================================================================
	 */
	private void getFriendIDList() {
		try {
			ChatApi.getInstance().getFriendIdList(new ResultListener<String>() {
				@Override
				public void onFail(String error) {
					SdkLogger.getInstance().error(TAG, "getFriendIDList onFail: " + error);
				}

				@Override
				public void onSuccess(String data) {
					try {
						Message msg = Message.GSON.fromJson(data, Message.class);

						if ("1".equals(msg.getCode())) {
							String unMaskDataString = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), msg.getData().toString());
							FriendIdList obj = Message.GSON.fromJson(unMaskDataString, FriendIdList.class);
							if (obj != null) {

								if (obj.getSupportUser() != null) {
									ChatSettings.getInstance().setSupportUser(
											obj.getSupportUser());

									/** CREATE GROUP (ADMIN) */
									friendIdList.add(obj.getSupportUser().getId());
									SmartfoxService.createGroup(friendIdList);
									ChatSessionManager.getInstance().setChatPopupShown(
											false);
								}
							}
						} else if ("-1000"
								.equals(msg.getCode())) {
							SdkLogger.getInstance().error(TAG, "Server maintain [Code = -1000]");
							ChatSettings.getInstance().setMaintenance(true);
							ChatSettings.getInstance().setMaintenanceMessage(msg.getMessage());
						}

					} catch (Exception e) {
						SdkLogger.getInstance().error(TAG, "getFriendIDList Error: " + e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "getFriendIDList Error: " + e.getMessage());
		}
	}

	/**
	 * Get total on off module
	 * */
	private float getOnOffModule() {
		/** Header tab */
		float headerWidth = 4;
		if (!NotificationSettings.getInstance().isChat()) {
			headerWidth -= 1;
		}
		if (!NotificationSettings.getInstance().isGame()) {
			headerWidth -= 1;
		}
		if (!NotificationSettings.getInstance().isEvent()) {
			headerWidth -= 1;
		}
		return headerWidth;
	}
	
	/**
	 * Shows or hides the chat header controls depending on the orientation
	 * */
    private void setHeaderControlsChatVisible(boolean isVisible) {
        switch (ChatUtils.getOrientation()) {
            case 0:
                if (isVisible) {
                    composeMessageLayout.setVisibility(View.VISIBLE);
                    addFriendLayout.setVisibility(View.VISIBLE);
                } else {
                    composeMessageLayout.setVisibility(View.GONE);
                    addFriendLayout.setVisibility(View.GONE);
                }
                break;
            case 1:
                composeMessageLayout.setVisibility(View.GONE);
                addFriendLayout.setVisibility(View.GONE);
                supportLayout.setVisibility(View.GONE);
                break;
        }
    }
    
    private void updateTabIcons() {
        tabOneIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_game_up"));
        tabTwoIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_chat_up"));
        tabThreeIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_event_up"));
        tabFourIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_setting_up"));
    }
    
    private void initViews(Context context)
    {
        AppUtils.hideWatingDialog();
        final LinearLayout layoutTab = (LinearLayout) findViewById(ResourceHelper.getIdId("layout_tab_game_list"));
        layoutTab.setWeightSum(getOnOffModule());
        ChatSessionManager.getInstance().setChatPopupShown(true);

        eventLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("layout_event"));
        addFriendLayout = (LinearLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_layout_compose_add_friend"));

        addFriendLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ChatSessionManager.getInstance().setChatPopupShown(false);
                ChatSessionManager.getInstance().setNoticeViewShown(false);
                AppGuiManager.getInstance().showChatView(0);
            }
        });

        if (currentTab == 2)
        {
            eventLayout.setVisibility(View.VISIBLE);
        }

        titleText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header"));
        mainContainer = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("main_view"));

        /** Compose White Button */
        composeMessageLayout = (LinearLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_header_menu_layout_compose_message"));
        composeMessageLayout.setOnClickListener(this);

        sendNotifyBroadcast("", "empty", "NON_UNREAD", 0);

        /** Support White Button */
        supportLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_header_rl_gm_support"));

        /** Support White Button - NOTIFY */
        notifyLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_rl_messages_notification"));
        notifyText = (TextView) findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_tv_notify_messages"));
        String number = ChatSettings.getInstance().getNumberOfChat();
        if (number != null && !number.isEmpty() && !"0".equals(number) && UserSession.getInstance().isActive() && NotificationSettings.getInstance().isChat()) {
            if (ChatUtils.isNumeric(number)) {
                if (Integer.parseInt(number) > 999) {
                    number = notifyMaxText;
                }
                notifyText.setText(number);
                notifyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            notifyLayout.setVisibility(View.GONE);
        }
        if (!UserSession.getInstance().isActive() || !NotificationSettings.getInstance().isChat()) {
            /** Support White Button */
            supportLayout.setVisibility(View.GONE);
        }
        if (currentTab == 1) {
        	setHeaderControlsChatVisible(true);
        }

        /**
         * RL HEADER
         */
        closeButton = (ImageView) parentView.findViewById(ResourceHelper.getIdId("header_close_imageview"));
        closeButton.setOnClickListener(this);
        /** TEXT HEADER */
        eventHeaderText = (TextView) parentView.findViewById(ResourceHelper.getIdId("tv_event_header"));

        /**
         * RL TAB
         */
        tabOneLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("tab_one"));
        tabTwoLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("tab_two"));
        tabThreeLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("tab_there"));
        tabFourLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("tab_four"));

        /** IMAGE ViEW */
        tabOneIcon = (ImageView) parentView.findViewById(ResourceHelper.getIdId("image_tab_1"));
        tabTwoIcon = (ImageView) parentView.findViewById(ResourceHelper.getIdId("image_tab_2"));
        tabThreeIcon = (ImageView) parentView.findViewById(ResourceHelper.getIdId("image_tab_3"));
        tabFourIcon = (ImageView) parentView.findViewById(ResourceHelper.getIdId("image_tab_4"));

        /**
         * BUTTON LISTENER
         */
        tabOneLayout.setOnClickListener(this);
        tabTwoLayout.setOnClickListener(this);
        tabThreeLayout.setOnClickListener(this);
        tabFourLayout.setOnClickListener(this);

        RelativeLayout back = (RelativeLayout) findViewById(ResourceHelper.getIdId("bt_back"));
        RelativeLayout next = (RelativeLayout) findViewById(ResourceHelper.getIdId("bt_next"));
        backIcon = (ImageView) findViewById(ResourceHelper.getIdId("bt_back_image"));
        nextIcon = (ImageView) findViewById(ResourceHelper.getIdId("bt_next_image"));
        RelativeLayout home = (RelativeLayout) findViewById(ResourceHelper.getIdId("bt_home"));
        RelativeLayout refresh = (RelativeLayout) findViewById(ResourceHelper.getIdId("img_refresh"));
        refreshIcon = (ImageView) findViewById(ResourceHelper.getIdId("img_refresh_child"));

        home.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (webView != null)
                {
                    if (currentUrl != null && !"".equals(currentUrl))
                    {
                        try
                        {
                            webView.loadUrl(LayerEvent.getLink());
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
        });

        refresh.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (webView != null)
                {
                    webView.reload();
                }
            }
        });

        back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (webView != null)
                {
                    if (webView.canGoBack())
                    {
                        webView.goBack();
                    }
                }
            }
        });

        next.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (webView != null)
                {
                    if (webView.canGoForward())
                    {
                        webView.goForward();
                    }
                }
            }
        });

        if (!NotificationSettings.getInstance().isChat())
        {
            tabTwoLayout.setVisibility(View.GONE);
        }
        if (!NotificationSettings.getInstance().isGame())
        {
            tabOneLayout.setVisibility(View.GONE);
        }
        if (!NotificationSettings.getInstance().isEvent())
        {
            tabThreeLayout.setVisibility(View.GONE);
        }

        /** Set Highlight background for each tab */
        updateTabHighlight();
        
        /** Apply font */
        AppUtils.applyFontToViews(parentView);
    }
    
    /**
     * Updates the unread chat badge on the UI thread
     * */
	public static void updateNotifyBadge()
	{
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                String number = ChatSettings.getInstance().getNumberOfChat();
                if (notifyLayout != null) {
                    if (number != null && !number.isEmpty() && !"0".equals(number) && UserSession.getInstance().isActive() && NotificationSettings.getInstance().isChat()) {
                        if (ChatUtils.isNumeric(number)) {
                            if (Integer.parseInt(number) > 999) {
                                number = notifyMaxText;
                            }

                            notifyLayout.setVisibility(View.VISIBLE);
                            notifyText.setText(number);
                            sendNotifyBroadcast("", "empty", "NON_UNREAD", Integer.parseInt(number));

                        }
                    } else {
                        notifyLayout.setVisibility(View.GONE);
                    }
                }
                if (!UserSession.getInstance().isActive() || !NotificationSettings.getInstance().isChat()) {

                    /** Support White Button */
                    if (supportLayout != null) {
                        supportLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
	}

	private void onComposeButtonClick()
	{
		ChatSessionManager.getInstance().setNoticeViewShown(false);
		ChatSessionManager.getInstance().setChatPopupShown(false);
		composeMessageLayout.setVisibility(View.VISIBLE);
		supportLayout.setVisibility(View.GONE);
		addFriendLayout.setVisibility(View.GONE);

		LayerMenuChatComposeMessage.preselectMode = false;

		/** Refresh header and footer */
		AppGuiManager.getInstance().showChatHeader();
	}

	public void selectTab(int index)
	{
		orientation  = getResources().getConfiguration().orientation;
		/** check on off tab */
		switch (index) {
			case 0:
				if (!NotificationSettings.getInstance().isGame()) {
					index = 3;
				}
				/** hide header controls chat */
				setHeaderControlsChatVisible(false);
				break;
			case 1:
				if (!NotificationSettings.getInstance().isChat()) {
					index = 3;
				}
				/** show header controls chat */
				setHeaderControlsChatVisible(true);
				break;
			case 2:
				if (!NotificationSettings.getInstance().isEvent()) {
					index = 3;
				}
				/** hide header controls chat */
				setHeaderControlsChatVisible(false);
				break;
			default:
				/** hide header controls chat */
				setHeaderControlsChatVisible(false);
				break;
			}

		currentTab = index;

		/** Select the tab */
		updateTabHighlight();

		updateTabContent();
	}

	@Override
	public void onClick(View v)
	{
	    super.onClick(v);
	    eventLayout.setVisibility(View.GONE);

        setHeaderControlsChatVisible(false);
        
        if (v == tabOneLayout) {
			/** hide header controls chat */
			setHeaderControlsChatVisible(false);
            currentTab = 0;
            updateTabHighlight();
            updateTabContent();
        } else if (v == tabTwoLayout) {
			/** show header controls chat */
			setHeaderControlsChatVisible(true);
            currentTab = 1;
            updateTabHighlight();
			updateTabContent();
		} else if (v == tabThreeLayout) {
			eventLayout.setVisibility(View.VISIBLE);
			/** hide header controls chat */
			setHeaderControlsChatVisible(false);
            currentTab = 2;
            updateTabHighlight();
			updateTabContent();
		} else if (v == tabFourLayout) {
			/** hide header controls chat */
			setHeaderControlsChatVisible(false);
            currentTab = 3;
			updateTabHighlight();
			updateTabContent();
		} else if (v == composeMessageLayout) {
            ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();
            onComposeButtonClick();
		} else if (v == closeButton) {
			ChatSessionManager.getInstance().setChatRoomShown(false);
			ChatSessionManager.getInstance().setNoticeViewShown(false);
			ChatSessionManager.getInstance().setChatPopupShown(false);
			closeButtonPressed();
		}
	}

    /** hide header controls chat */
    private void hideChatHeaderControls() {
        composeMessageLayout.setVisibility(View.GONE);
        addFriendLayout.setVisibility(View.GONE);
        supportLayout.setVisibility(View.GONE);
    }

	private void updateTabContent() {
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			/** Update header text and hide header buttons */
			eventHeaderText.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			composeMessageLayout.setVisibility(View.GONE);
			addFriendLayout.setVisibility(View.GONE);
		}

		/** Main View */
        RelativeLayout curView;
        
        switch (currentTab) {
        // ==================================================================================
        case 0:
            ChatSessionManager.getInstance().setNoticeViewShown(false);
            ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

            titleText.setText(context.getString(ResourceHelper.getStringId("Game_tab_game")));
            if (gameView == null) {
                if (NotificationSettings.getInstance().isGame()) {
                	if (!ChatSettings.getInstance().isGameListMaintenance()) {
		                gameView = new GameListView(context, gameListListener);
                	} else {
                		gameView = new UnsupportedView(context, 0);
                	}
                } else {
                    gameView = new UnsupportedView(context, 0);
                }
            }
            curView = gameView;
            break;
        // ==================================================================================
        case 1:
            if (UserSession.getInstance().isActive() && NotificationSettings.getInstance().isMeButton() && !ChatSettings.getInstance().isChatEnabled()) {
                if (!SmartfoxService.isConnected() && NotificationSettings.getInstance().isGm()) {
        			SmartfoxService.connectIfNeeded();
                }
            }
            
            ChatSessionManager.getInstance().setNoticeViewShown(true);

            titleText.setText(context.getString(ResourceHelper.getStringId("Game_tab_chat")));
            if (chatView == null) {
                if (NotificationSettings.getInstance().isChat()) {
                    chatView = new ChatNoticeView(context);
                } else {
                    chatView = new UnsupportedView(context, 1);
                    hideChatHeaderControls();
                }
            }
            if (UserSession.getInstance().isActive() && NotificationSettings.getInstance().isChat()) {
                refreshChatTab();
            } else {
                hideChatHeaderControls();
            }
            /** Show Controls Header */
            if (ChatSettings.getInstance().isMaintenance()) {
                composeMessageLayout.setVisibility(View.GONE);
                addFriendLayout.setVisibility(View.GONE);
            } else {
                if (ChatSettings.getInstance().isChatEnabled() && "2".equals(UserSession.getInstance().getLevel())) {
                    composeMessageLayout.setVisibility(View.VISIBLE);
                    addFriendLayout.setVisibility(View.VISIBLE);
                } else {
                    composeMessageLayout.setVisibility(View.GONE);
                    addFriendLayout.setVisibility(View.GONE);
                }
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    composeMessageLayout.setVisibility(View.GONE);
                    addFriendLayout.setVisibility(View.GONE);
                }
            }
            curView = chatView;
            break;
        // ==================================================================================
        case 2:
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                /** Update header text and show header buttons */
                eventHeaderText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
            }
            eventLayout.setVisibility(View.VISIBLE);
            ChatSessionManager.getInstance().setNoticeViewShown(false);
            ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

            titleText.setText(context.getString(ResourceHelper.getStringId("Game_tab_event")));
            if (eventView == null) {
                if (NotificationSettings.getInstance().isEvent()) {
                    MTSDK.getInstance().setGameData(MoboSDK.getInfoGame());
                    eventLayer = new LayerEvent(context, MTSDK.moboSDKData, eventListener);
                    eventView = eventLayer;

                    webView = eventLayer.getWebview();
                    currentUrl = LayerEvent.getLink();
                } else {
                    eventView = new UnsupportedView(context, 2);
                }
            }

            curView = eventView;
            break;
        // ==================================================================================
        case 3:
            ChatSessionManager.getInstance().setNoticeViewShown(false);
            ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

            titleText.setText(context.getString(ResourceHelper.getStringId("Game_tab_account")));

            /** accountView: recreated while a user is active */
            if (accountView == null)
            {
                accountView = new AccountMenuView(context);
            }

            if (UserSession.getInstance().isActive()) {
                accountView = new AccountMenuView(context);
            }
            curView = accountView;
            break;
        // ==================================================================================
        default:
            ChatSessionManager.getInstance().setNoticeViewShown(false);
            ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

            titleText.setText(context.getString(ResourceHelper.getStringId("Game_header")));
            if (gameView == null) {
                gameView = new GameListView(context, gameListListener);
            }

            curView = gameView;

            break;
        }

        try {
            mainContainer.removeAllViews();
            mainContainer.addView(curView);
        } catch (Exception e) {
        }
    }

	private void updateTabHighlight() {
		/** Reset all button */
        tabOneLayout.setBackgroundResource(ResourceHelper.getColorId("c_black_3"));
        tabTwoLayout.setBackgroundResource(ResourceHelper.getColorId("c_black_3"));
        tabThreeLayout.setBackgroundResource(ResourceHelper.getColorId("c_black_3"));
        tabFourLayout.setBackgroundResource(ResourceHelper.getColorId("c_black_3"));

        updateTabIcons();

		/** Highlight new button */
		switch (currentTab) {
		case 0:
            tabOneIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_game_down"));
			break;
		case 1:
           tabTwoIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_chat_down"));
			break;
		case 2:
           tabThreeIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_event_down"));
			break;
		case 3:
           tabFourIcon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_setting_down"));
			break;
		}
	}

	/*
	 * =====================================================================
	 * LOAD ====================== F R I E N D ====================== D A T A
	 * =====================================================================
	 */
	public void loadFriendData()
	{
		if (UserSession.getInstance().isActive())
		{
			if (AppUtils.checkConn(context)) {

				/** Update notify */
				updateNotifyBadge();

				/** Check whether the support user exists before creating the group */
				friendIdList = new ArrayList<String>();
				String idList = ChatSettings.getInstance().getSupportUser().getId();

				if (idList != null && !idList.isEmpty()) {
					friendIdList.add(idList);

					/** CREATE GROUP (ADMIN) */
					SmartfoxService.createGroup(friendIdList);
					ChatSessionManager.getInstance().setChatPopupShown(false);
				} else {
					if (ChatSettings.getInstance().isMaintenance()) {
						ChatSessionManager.getInstance().setChatPopupShown(false);
						/** Refresh header and footer */
						AppGuiManager.getInstance().showChatFooter();

					} else {
						/** Request the friend id list */
						getFriendIDList();
					}
				}
			}
		} else {
			/** Refresh header and footer */
			AppGuiManager.getInstance().showChatFooter();
		}
	}

	/** Refresh the game tab */
	public void refreshGameTab()
	{
        /** Game tab */
        if (currentTab == 0) {
            /** Update event header */
            titleText.setText(context.getString(ResourceHelper.getStringId("Game_tab_game")));

			/** Do not show compose message on GAME TAB */
			composeMessageLayout.setVisibility(View.GONE);
			addFriendLayout.setVisibility(View.GONE);

			RelativeLayout curView;
            /** Game tab */
            if (NotificationSettings.getInstance().isGame()) {
                try
                {
                    ((GameListView) gameView).refreshAdapters();
                }
                catch (Exception e)
                {
                }
            } else {
                gameView = new UnsupportedView(context, 0);
			}
			curView = gameView;
			
            if (curView != null) {
                mainContainer.removeAllViews();
                mainContainer.addView(curView);
            }
		}
	}

	/**  Resize Layouts */
    public void resizeLayout () {
        /** Resize Popup Layout */
        DisplayMetrics display = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);

        int w = (int) (display.widthPixels * 0.9);
        int h = (int) (display.heightPixels * 0.9);

        int margin_w = display.widthPixels / 2 - w / 2;
        int margin_h = display.heightPixels / 2 - h / 2;

        AppGuiManager.getInstance().resizeLayer(margin_w, margin_h, w, h);
    }

	public void refreshChatTab()
	{
		/** Update Orientation */
		orientation  = getResources().getConfiguration().orientation;

		ChatSessionManager.getInstance().setChatPopupShown(true);
		ChatSessionManager.getInstance().setNoticeViewShown(true);

		/** Update notify */
		sendNotifyBroadcast("", "empty", "NON_UNREAD", 0);

		String number = ChatSettings.getInstance().getNumberOfChat();
		if (number != null && !number.isEmpty() && !"0".equals(number)
				&& UserSession.getInstance().isActive()
				&& NotificationSettings.getInstance().isChat()) {
			if (ChatUtils.isNumeric(number)) {
				notifyText.setText(number);
				notifyLayout.setVisibility(View.VISIBLE);
			}
		} else {
			notifyLayout.setVisibility(View.GONE);
		}

		if (!UserSession.getInstance().isActive()
				|| !NotificationSettings.getInstance().isChat()) {
			/** Support White Button */
			supportLayout.setVisibility(View.GONE);
		}
		
		/** Update chat tab */
		if (ChatSessionManager.getInstance().isNoticeViewShown()) {
			if (NotificationSettings.getInstance().isChat()) {
				setHeaderControlsChatVisible(true);
				((ChatNoticeView) chatView).refresh();
			}
		} else {
			chatView = new UnsupportedView(context, 1);
			hideChatHeaderControls();
		}
		
		if (!UserSession.getInstance().isActive() || !NotificationSettings.getInstance().isChat()) {
			hideChatHeaderControls();
		}
	}

    public void clearEventView ()
    {
        eventView = null;
    }

	/** Called by MoboSDK once selectedImagePath holds the picker's result */
	public static void onImageSelected()
	{
		SdkLogger.getInstance().debug(TAG, "Selected image: " + selectedImagePath);
	}

	/** Chat login with Google (SdkConnectionHelper flow 2): the chat connects once the token is known */
	public static void loginWithGoogle(String accessToken)
	{
		SmartfoxService.connectIfNeeded();
	}
}
