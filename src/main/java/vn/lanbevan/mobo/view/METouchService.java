/*
 * Runs a floating button that sits on top of other apps, with two pop-up menus, all added straight
 * to the WindowManager. onStartCommand shows or hides the button according to the "mebtn" extra. A
 * broadcast receiver passes chat messages to onNewMessage, which opens a menu or updates the
 * unread badge. A touch listener drags the button and snaps it to an edge, and a click listener
 * opens or closes the menu. buttonParams and menuParams hold the positions, and menuOpen,
 * serviceStopped, lastInteractionTime and clickCount are shared by the listeners and the delayed
 * hide and idle tasks. onCreate must measure the screen before building views and layout params,
 * because both use screenWidth and screenHeight.
 */
package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

@SuppressLint("NewApi")
public class METouchService extends Service {
	/**
	 * Opened when the button is on the right half of the screen, and shifted left so that it opens
	 * toward the center.
	 */
	private MeMenuView leftMenu;
	/**
	 * Opened at the button's own x when the button is on the left half.
	 */
	private FloatingMenuView rightMenu;
	private MeButtonView bubbleView;
	public static int maxHideCount = 3;
	/**
	 * Me button state that AppGuiManager sets: 1 shown, 2 hidden.
	 */
	public static int touchState = 0;

	/**
	 * Set on ACTION_UP when the button has moved 20 px or more since the press. The next click
	 * clears it and is ignored.
	 */
	private Boolean ignoreClick = false;
	/**
	 * Start of the 2000 ms window in which further chat broadcasts are dropped.
	 */
	private long lastMessageTime = 0;
	public Boolean menuOpen = false;
	Logger logger = new Logger(AppUtils.getSdkVersion());
	/**
	 * Counts open and close clicks. restoreIdleState only dims the button while this is under 3,
	 * and resets it once both menus are gone.
	 */
	private int clickCount = 0;

	/**
	 * restoreIdleState compares this with the active drawable id, so it does not dim a button that
	 * was made active again within its 1 s delay.
	 */
	private int currentIconRes = 0;
	/**
	 * Set to true by hideMebtn and hideOnPause and to false by showMebtn. While true, touches,
	 * toggle clicks and new messages are ignored, and the delayed removal in hideOnPause is
	 * allowed to run.
	 */
	private Boolean serviceStopped = false;

	/**
	 * Set to false when a menu reports success through resultListener, and back to true in
	 * showMebtn. While false, clicks go no further than re-arming auto-hide.
	 */
	private Boolean canReport = true;

	/**
	 * Read from preferences in showMebtn and passed to each menu's show call.
	 */
	private Boolean vibrateEnabled;
	/**
	 * Time of the last click or message. It drives both the 400 ms click debounce and the 5 s
	 * auto-hide.
	 */
	private long lastInteractionTime = 0;

	/**
	 * screen orientation
	 */
	private int orientation = 0;

	/**
	 * The rect is ignored: the menu is always opened without a message.
	 */
	private void showMenu(Rect rect) {
		displayMenu(null, false);
	}

	/**
	 * The badge side follows menuParams.x. With screenWidth 1080, x = 1030 passes false and x = 0
	 * passes true. Nothing happens when showAnim is false.
	 */
	private void updateBubble(String numberOfMsg, Boolean showAnim) {
		if (showAnim) {
			if (menuParams.x > screenWidth / 2) {
				bubbleView.setNotifyCount(false, numberOfMsg);
			} else {
				bubbleView.setNotifyCount(true, numberOfMsg);
			}
		}
	}

	/**
	 * If the preference cannot be read, lastStateVibrate stays false.
	 */
	private void onNewMessage(ChatMessage msg) {
		Boolean lastStateVibrate = false;
		try {
			lastStateVibrate = Boolean.parseBoolean(Preference.getInstance()
					.get(MeButtonView.notifyAction));
		} catch (Exception e) {
		}
		// A message that arrives while a menu is animating, or after the button was hidden, is
		// dropped without any change.
		if ((!leftMenu.isAnimating && !rightMenu.animating) && !serviceStopped) {
			if(!lastStateVibrate){
				menuOpen = true;
			}
			
			bubbleView.meButtonImage.setAlpha(255);
			// NON_UNREAD messages, such as the ones built by showUnreadCount, only refresh the
			// badge. The second call, with the ChatSettings count, runs last. Any other message
			// opens a menu that carries it.
			if (!"NON_UNREAD".equals(msg.getType())) {
				displayMenu(msg, true);
			} else {
				updateBubble(msg.getNumber(), true);
				updateBubble(ChatSettings.getInstance().getNumberOfChat(), true);
			}
			// Each message counts as an interaction, so it also delays auto-hide and blocks clicks
			// for the next 400 ms.
			lastInteractionTime = currentTimeMillis();
			scheduleAutoHide();
		}
	}

	/**
	 * Menus are unlocked only while the button is visible. The button's position is copied into
	 * menuParams before a side is chosen.
	 */
	private void displayMenu(ChatMessage msg, Boolean isNewMessage) {
		if (bubbleView.mParentView.getVisibility() == View.VISIBLE) {
			leftMenu.isLocked = false;
			rightMenu.suppressed = false;

		}

		// update layout params
		menuParams.x = buttonParams.x;
		menuParams.y = buttonParams.y;
		if (isNewMessage)
			updateBubble(
					ChatSettings.getInstance().getNumberOfChat(),
					isNewMessage);
		if (menuParams.x < screenWidth / 2) { // bubble is on the left
			rightMenu.shown = true;
			rightMenu.setLayoutParams(menuParams);
			try {
				// addView throws when the view is already attached, so the error is ignored and
				// updateViewLayout then moves the view.
				windowManager.addView(rightMenu, menuParams);
			} catch (Exception e) {

			}
			windowManager.updateViewLayout(rightMenu, menuParams);
			rightMenu.show(menuParams, isNewMessage, msg, vibrateEnabled);
		} else { // bubble is not on the left
			leftMenu.isShown = true;
			// Shifts the menu 130 dp to the left of the button. At density 3, x = 1030 becomes
			// 1030 - 390 = 640.
			menuParams.x = buttonParams.x
					- (int) dpToPx(130);
			try {
				windowManager.addView(leftMenu, menuParams);
			} catch (Exception e) {

			}
			leftMenu.setLayoutParams(menuParams);
			windowManager.updateViewLayout(leftMenu, menuParams);
			leftMenu.show(menuParams, isNewMessage, msg, vibrateEnabled);
		}
	}

	/**
	 * Euclidean distance. For example, (0,0) to (12,16) gives 20.
	 */
	private double distance(int x1, int y1, int x2, int y2) {
		return Math.pow(
				Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2),
				0.5);
	}

	private float dpToPx(int dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	/**
	 * Wraps the count in a NON_UNREAD message, so onNewMessage only updates the badge and does not
	 * open a menu.
	 */
	private void showUnreadCount(String number) {
		String json = "{\"type\":\"NON_UNREAD\", \"message\":\"chat chat\", \"number\":\""
				+ number + "\"}";
		ChatMessage msg = Message.fromJson(json, ChatMessage.class);

		onNewMessage(msg);
	}

	/**
	 * Both menus share resultListener. Clicks pass through these checks in order: a drag to
	 * swallow, all notification kinds turned off, a message showing, the debounce, canReport, chat
	 * disabled, busy, and then the open or close toggle.
	 */
	private void initView() {
		// initialize menu
		leftMenu = new MeMenuView(getApplicationContext(), resultListener);
		rightMenu = new FloatingMenuView(getApplicationContext(), resultListener);

		bubbleView = new MeButtonView(getApplicationContext(), windowManager);
		bubbleView.mParentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locks the listener object itself, so it only orders clicks against one another.
				synchronized (this) {
					if (ignoreClick) { // the button was just dragged, swallow this click
						ignoreClick = false;
						return;
					}
					if (!NotificationSettings.getInstance().isChat() &&
						!NotificationSettings.getInstance().isGame() &&
						!NotificationSettings.getInstance().isEvent() &&
						!NotificationSettings.getInstance().isGm()) {
						// With every notification kind turned off, a click only refreshes the
						// user's level. On success the level goes to both UserSession and
						// UserLevel and loading view 3 is shown. A failure is ignored.
						MoboApi.getInstance().checkLevel(
								UserSession.getInstance().getAccessToken(),
								new ResultListener<String>() {
									@Override
									public void onSuccess(String result) {
										Message res = Message.fromJson(result,
												Message.class);
										ModelAuthorizeFacebook model = res
												.getDataObject(ModelAuthorizeFacebook.class);
										if (model != null) {
											UserSession.getInstance().setLevel(
													model.getLevel());
											UserLevel.getInstance().setLevel(
													model.getLevel());

											AppGuiManager.getInstance()
													.showLoadingView(3);
										}
									}

									@Override
									public void onFail(String error) {

									}
								});
						return;
					}
					// If a menu is showing a chat message, the click closes it and at once reopens
					// the plain menu with the active icon.
					if (leftMenu.showingMessage || rightMenu.chatShowing) {
						menuOpen = false;
						leftMenu.dismiss();
						rightMenu.hideMenu();

						bubbleView.showWithUpdate(buttonParams);

						currentIconRes = ResourceHelper
								.getDrawableId("sdk_mobo_bubblemobo_1_active");
						bubbleView.meButtonImage
								.setImageResource(currentIconRes);
						bubbleView.meButtonImage.setAlpha(255);
						bubbleView.setBackgroundCircle();
						bubbleView.isActive = true;
						showMenu(new Rect(menuParams.x, menuParams.y, width,
								height));
						menuOpen = true;
						return;
					}

					// ignore clicks within 400ms of the last interaction
					if (!AppGuiManager.mebtnVisible
						|| (currentTimeMillis() - lastInteractionTime) <= 400) {
						return;
					}

					// Auto-hide is re-armed here even when a later check returns early.
					lastInteractionTime = currentTimeMillis();
					scheduleAutoHide();

					if (!canReport) {
						return;
					}
					// The dialog shows once per flag: the flag is cleared right after, so the next
					// click goes on normally. reportDialog is built again whenever it is not
					// showing, with the current activity.
					if (ChatSettings.getInstance().isChatDisabled()) {
							{
							String title = MoboSDK.getInstance().getActivity()
									.getResources()
									.getString(ResourceHelper
											.getStringId("common_title_report"));

							String cancel = MoboSDK
									.getInstance()
									.getActivity()
									.getResources()
									.getString(ResourceHelper
											.getStringId("error_dialog_button_try_again"));
							String msg = MoboSDK.getInstance().getActivity()
									.getResources()
									.getString(ResourceHelper
											.getStringId("menu_chat_not_login"));

							if (reportDialog == null || !reportDialog.isShowing()) {
								reportDialog = new MessageDialog(MoboSDK
										.getInstance().getActivity(), title,
										msg, cancel,
										new MessageDialog.DialogListener() {
											@Override
											public void onDialogResult(
													MessageDialog dialog,
													int which, int type) {
												// Any button in the dialog asks for device
												// authorization again.
												AppUtils.needAuthorize = true;
												AppUtils.checkAuthorizeDevice();
											}
										});
							}
							reportDialog.show();
							ChatSettings.getInstance().setForceLogout(false);
						}

						return;
					}

					// Only a visible, idle button that has not been stopped can toggle the menu.
					if ((leftMenu.isAnimating || rightMenu.animating)
							|| serviceStopped
							|| bubbleView.mParentView.getVisibility() != View.VISIBLE) {
						return;
					}

					clickCount++;
					// Closing puts back the idle icon. Opening switches to the active icon at full
					// alpha before showing the menu.
					if (menuOpen) {
						menuOpen = false;
						leftMenu.hide();
						rightMenu.hide();
						restoreIdleState();
					} else {
						bubbleView.showWithUpdate(buttonParams);

						currentIconRes = ResourceHelper
								.getDrawableId("sdk_mobo_bubblemobo_1_active");
						bubbleView.meButtonImage
								.setImageResource(currentIconRes);
						bubbleView.meButtonImage.setAlpha(255);
						bubbleView.setBackgroundCircle();
						bubbleView.isActive = true;
						showMenu(new Rect(menuParams.x, menuParams.y, width,
								height));
						menuOpen = true;
					}
				}

			}
		});

	}

	/**
	 * A success reported by either menu stops clicks from opening the menu until showMebtn runs
	 * again.
	 */
	ResultListener<String> resultListener = new ResultListener<String>() {

		@Override
		public void onSuccess(String jsonString) {
			canReport = false;
		}

		@Override
		public void onFail(String msg) {

		}
	};

	/**
	 * ACTION_DOWN records where the drag started, ACTION_MOVE follows the finger, and ACTION_UP
	 * snaps the button and decides whether the coming click is ignored. The listener always
	 * returns false, so the click listener still gets taps.
	 */
	private void setupTouchListener() {
		bubbleView.mParentView.setOnTouchListener(new View.OnTouchListener() {

			float downRawX;
			float downRawY;
			int startX;
			int startY;
			int pressX = 0;
			int pressY = 0;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (serviceStopped) {
					return false;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isDragging = false;
					startX = buttonParams.x;
					startY = buttonParams.y;

					pressX = buttonParams.x;
					pressY = buttonParams.y;

					downRawX = event.getRawX();
					downRawY = event.getRawY();

					break;
				case MotionEvent.ACTION_UP:
					ignoreClick = distance(pressX, pressY, buttonParams.x,
							buttonParams.y) >= 20.0;

					// update new width and height if rotate
					updateScreenMetrics();

					bubbleView.updateByPosition(buttonParams.x, screenWidth);
					// Only one rule applies, checked in order. The top 100 px snap to y = 0, and
					// the bottom band snaps to the bottom edge. Otherwise x snaps to the nearer
					// side. For a 1080x1920 screen with height 150, y = 1700 is at least 1670, so
					// y becomes 1770.
					if (buttonParams.y <= 100) {
						buttonParams.y = 0;
					} else if (buttonParams.y >= screenHeight - 100 - height) {
						buttonParams.y = screenHeight - height;
					} else if (buttonParams.x <= screenWidth / 2) {
						buttonParams.x = 0;
					} else if (buttonParams.x > screenWidth / 2) {
						buttonParams.x = screenWidth - width;
					}

					// In portrait, x is also forced to 0 or screenWidth, even after a top or
					// bottom snap. For example, x = 600 becomes 1080.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (buttonParams.x > screenWidth / 2) {
							buttonParams.x = screenWidth;
						} else {
							buttonParams.x = 0;
						}
					}
					// Movement under 10 px on both axes counts as no drag, so the button is not
					// laid out again.
					if (Math.abs(event.getRawX() - downRawX) < 10
							&& Math.abs(event.getRawY() - downRawY) < 10) {
						isDragging = false;
					}

					if (isDragging) {
						synchronized (this) {
							try {
								bubbleView.showWithUpdate(buttonParams);
							} catch (Exception e) {

							}
						}
					}
					isDragging = false;

					// update bubble background state
					updateBubbleState();

					break;
				case MotionEvent.ACTION_MOVE:
					bubbleView.meButtonImage.setAlpha(255);
					isDragging = true;
					// The button does not move while either menu is shown or animating.
					menuOpen = leftMenu.isShown || rightMenu.shown;
					if (menuOpen) {
						break;
					}
					final Boolean moving = leftMenu.isAnimating
							|| rightMenu.animating;
					if (moving) {
						break;
					}
					// Both menus are hidden and marked not shown before the button moves.
					leftMenu.setVisibility(View.GONE);
					rightMenu.setVisibility(View.GONE);
					leftMenu.isShown = false;
					rightMenu.shown = false;

					// Raw screen coordinates keep the delta measured against the screen even while
					// the view itself is moving.
					buttonParams.x = startX + (int) (event.getRawX() - downRawX);
					buttonParams.y = startY + (int) (event.getRawY() - downRawY);

					bubbleView.showWithUpdate(buttonParams);
									
				// ACTION_MOVE falls through to here, which only breaks.
				default: {
					break;
				}
				}
				return false;
			}
		});
	}

	private void updateScreenMetrics() {
		// Also fetches the WindowManager again, and sets orientation, which the portrait snap in
		// ACTION_UP depends on.
		orientation = this.getResources().getConfiguration().orientation;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	// receives chat broadcasts
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String message = intent.getStringExtra("message");

			Log.w("chatmonitor", message);

			if (action.equals(ChatUtils.getInstance().chatActionName)) {
				ChatMessage msg = Message.fromJson(message, ChatMessage.class);

				// do not trigger onNewMessage again within 2000ms
				if (currentTimeMillis() - lastMessageTime > 2000) {
					lastMessageTime = currentTimeMillis();

					if (msg != null) {
						try {
							if (Integer.parseInt(msg.getNumber()) > 999) {
								msg.setNumber("999");
							}
							if (Integer.parseInt(msg.getNumber()) < 0) {
								msg.setNumber("0");
							}
						} catch (Exception e) {

						}
						onNewMessage(msg);
					}
				}
			}
		}
	};

	/**
	 * A failure to register is ignored, and then no chat broadcasts arrive.
	 */
	private void registerMessageReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ChatUtils.getInstance().chatActionName);
			this.registerReceiver(receiver, filter);
		} catch (Exception e) {
		}

	}

	/**
	 * Wall-clock time, so a change to the device clock affects the debounce, throttle and
	 * auto-hide intervals.
	 */
	private long currentTimeMillis() {
		return java.util.Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Every call posts a new check. Older checks find a newer lastInteractionTime and do nothing.
	 * With interactions at t = 0 and t = 3000, the check at 5000 sees only 2000 ms and skips, and
	 * the check at 8000 hides the menus.
	 */
	private void scheduleAutoHide() {
		final Handler uiHandler = new Handler();
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Try to hide menu 5s later
				if (currentTimeMillis() - lastInteractionTime >= 5000) {
					menuOpen = false;
					leftMenu.hide();
					rightMenu.hide();
					restoreIdleState();
				}
			}
		}, 5000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	private WindowManager windowManager;
	private WindowManager.LayoutParams buttonParams;
	private WindowManager.LayoutParams menuParams;
	private int screenWidth, screenHeight;
	/**
	 * Size of the button in pixels, computed from 50 sp in initLayoutParams.
	 */
	public static int width = 0;
	public static int height = 0;

	private boolean isDragging;

	/**
	 * Order matters: the screen size is needed by initLayoutParams, and bubbleView must exist
	 * before setupTouchListener.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());
		updateScreenMetrics();
		isDragging = false;
		initView();
		initLayoutParams();
		setupTouchListener();

		registerMessageReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}
		// If any removal fails, the remaining removals are skipped. This happens, for example,
		// when hideMebtn has already detached the menus.
		try {
			if (bubbleView != null && bubbleView.mParentView != null) {
				((WindowManager) getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE)).removeView(bubbleView.mParentView);
				((WindowManager) getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE)).removeView(leftMenu);
				((WindowManager) getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE)).removeView(rightMenu);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent, as given when START_STICKY restarts the service, is ignored.
			if (intent!=null && intent.getExtras() != null
					&& intent.getExtras().getString("mebtn") != null) {
				String action = intent.getExtras().getString("mebtn")
						.toString();
				if ("showMebtn".equals(action)) {
					synchronized (this) {
						showMebtn();
					}

					// show unread message count
					showUnreadCount(intent.getExtras().getString("number")
							.toString());
				} else if ("hideMebtn".equals(action)) {
					hideMebtn();
				} else if ("hideMeMenu".equals(action)) {
					if (leftMenu != null) {
						leftMenu.hide();
					}
					if (rightMenu != null) {
						rightMenu.hide();
					}
				} else if ("hideMebtnonPause".equals(action)) {
					hideOnPause();
				}
			}
		} catch (Exception e) {
		}

		return START_STICKY;
	}

	/**
	 * Unlike hideMebtn, this uses hide() on the menus and removes the button only after 350 ms. If
	 * showMebtn runs within that delay, it clears serviceStopped and the removal is skipped.
	 */
	public void hideOnPause() {
		if (bubbleView != null && bubbleView.mParentView != null) {
			savePosition();

			serviceStopped = true;

			bubbleView.isActive = true;
			leftMenu.isLocked = true;
			rightMenu.suppressed = true;
			menuOpen = false;
			leftMenu.hide();
			rightMenu.hide();
			restoreIdleState();
			((WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE)).removeView(leftMenu);
			((WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE)).removeView(rightMenu);
			bubbleView.clearNotifyAnimations();
			final Handler uiHandler = new Handler();
			uiHandler.postDelayed(new Runnable() {
				public void run() {
					if (serviceStopped) {
						bubbleView.removeFromWindow();
					}
				}
			}, 350);
		}

	}

	/**
	 * Saves the position, stops the service state, and removes both menus and the button from the
	 * window right away.
	 */
	public void hideMebtn() {
		if (bubbleView != null && bubbleView.mParentView != null) {
			savePosition();
			serviceStopped = true;

			bubbleView.isActive = true;
			leftMenu.isLocked = true;
			rightMenu.suppressed = true;
			menuOpen = false;
			leftMenu.dismiss();
			rightMenu.hideMenu();
			restoreIdleState();
			((WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE)).removeView(leftMenu);
			((WindowManager) getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE)).removeView(rightMenu);
			bubbleView.clearNotifyAnimations();
			bubbleView.removeFromWindow();
		}

	}

	/**
	 * Runs only when the button is enabled and a layer may be shown. Menus detached by a hide are
	 * added again because their parent is null. They stay locked until displayMenu unlocks them
	 * while the button is visible.
	 */
	public void showMebtn() {
		if (NotificationSettings.getInstance().isMeButton()) {
			if (AppGuiManager.getInstance().canShowLayer()) {
				restorePosition();
				try {
					serviceStopped = false;

					if (rightMenu != null && rightMenu.getParent() == null) {
						windowManager.addView(rightMenu, menuParams);
					}

					if (leftMenu != null && leftMenu.getParent() == null) {
						windowManager.addView(leftMenu, menuParams);
					}

					rightMenu.setVisibility(View.GONE);
					leftMenu.setVisibility(View.GONE);
					leftMenu.resetParams();
					rightMenu.resetParams();
					menuOpen = false;
					restoreIdleState();
					bubbleView.showAt(buttonParams);

					try {
						vibrateEnabled = Boolean.parseBoolean(Preference
								.getInstance().get(MeButtonView.notifyAction));
					} catch (Exception e) {
						vibrateEnabled = false;
					}
					bubbleView.setVibrateAnimaiton(vibrateEnabled);
					leftMenu.isLocked = true;
					rightMenu.suppressed = true;
					
				
					canReport = true;
					Log.i("METouchService", "showMeBtn finish");

				} catch (Exception e) {
					logger.e("METouchService", e.getMessage());
				}
			}
		}
	}

	/**
	 * Static, so all instances of the service share the same dialog.
	 */
	private static MessageDialog reportDialog = null;

	/**
	 * The button is a 50 sp square; at scale 3 that is 150 px. It starts at the right edge,
	 * halfway down. Both windows are non-focusable, so key input stays with the app below.
	 */
	private void initLayoutParams() {
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				50.0F, getResources().getDisplayMetrics());
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				50.0F, getResources().getDisplayMetrics());

		try {
			width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, 50.0F, getResources()
							.getDisplayMetrics());
			height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, 50.0F, getResources()
							.getDisplayMetrics());
		} catch (Exception e) {
			logger.d("METouchService", "--> ham chay loi cho nay checkTablet");

		}

		buttonParams = new WindowManager.LayoutParams(width, height,
				AppUtils.OVERLAY_WINDOW_TYPE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		buttonParams.gravity = Gravity.TOP | Gravity.LEFT;

		menuParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				AppUtils.OVERLAY_WINDOW_TYPE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		menuParams.gravity = Gravity.TOP | Gravity.LEFT;
		menuParams.x = 0;
		menuParams.y = screenHeight / 2;

		buttonParams.x = screenWidth - width;
		buttonParams.y = screenHeight / 2;
	}

	/**
	 * The idle icon is set at once. One second later, if both menus are gone, fewer than 3 toggles
	 * happened, nothing is shown or animating and the icon has not become active again, the menus
	 * are dismissed, the button dims and its background is cleared.
	 */
	private void restoreIdleState() {
		currentIconRes = ResourceHelper.getDrawableId("sdk_mobo_me_bt");
		bubbleView.meButtonImage.setImageResource(currentIconRes);
		bubbleView.isActive = false;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (leftMenu.getVisibility() == View.GONE
						&& rightMenu.getVisibility() == View.GONE) {
					if (clickCount < 3) {
						final Boolean shown = leftMenu.isShown
								|| rightMenu.shown;
						final Boolean animating = leftMenu.isAnimating
						|| rightMenu.animating;
						if (!shown
								&& leftMenu.getVisibility() == View.GONE
								&& rightMenu.getVisibility() == View.GONE 
								&& !animating 
								&& currentIconRes != ResourceHelper
										.getDrawableId("sdk_mobo_bubblemobo_1_active")) {
							leftMenu.dismiss();
							rightMenu.hideMenu();
							bubbleView.dimAfterDelay();
							updateBubbleState();
						}
					}
					// Reset only when both menus were gone at the check. A visible menu keeps the
					// count growing.
					clickCount = 0;
				}

			}
		}, 1000);
	}

	private final String xPositionKey = "mebuttonXPosition";
	private final String yPositionKey = "mebuttonYPosition";

	/**
	 * Positions are stored as strings under the two keys above. restorePosition reads them back.
	 */
	private void savePosition() {
		Preference.getInstance().save(xPositionKey,
				String.valueOf(buttonParams.x));
		Preference.getInstance().save(yPositionKey,
				String.valueOf(buttonParams.y));
	}

	/**
	 * A missing or non-numeric value makes parseInt throw, and then both positions stay as they
	 * were. A success copies the point into both the button and menu params.
	 */
	private void restorePosition() {
		try {
			int x = Integer.parseInt(Preference.getInstance().get(xPositionKey));
			int y = Integer.parseInt(Preference.getInstance().get(yPositionKey));

			buttonParams.x = x;
			buttonParams.y = y;

			menuParams.x = x;
			menuParams.y = y;
		} catch (Exception e) {

		}

	}

	/**
	 * Clears the circle background only when neither menu is shown.
	 */
	private void updateBubbleState() {
		final Boolean shown = leftMenu.isShown || rightMenu.shown;
		if (!shown) {
			bubbleView.setBackgroundTransparent();
		}
	}
}
