/*
 * A popup menu shown next to the floating button in its own overlay window, with rows for event,
 * chat, support and game plus a one-line chat preview. The constructor attaches an empty
 * FrameLayout wrapper to the window right away and keeps the inflated content hidden. show() moves
 * the window beside the button and either scales the full menu in or shows only the preview,
 * hide() scales it out, and dismiss() hides it at once. A set of flags coordinates these calls,
 * and hide's animation end, dismiss and resetParams reset them. Taps go through onClick, which
 * refreshes the user level from the server before acting.
 */
package vn.lanbevan.mobo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonData;
import vn.lanbevan.mobo.sdk.chat.core.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class MeMenuView extends View implements View.OnClickListener {

	private final ViewGroup rootView;
	private final ViewGroup mParentView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private final Context mContext;

	/**
	 * Gets onSuccess("") whenever a tapped row opens a view.
	 */
	private ResultListener<String> resultListener;

	private RelativeLayout supportLayout;
	private RelativeLayout gameLayout;
	private RelativeLayout chatLayout;
    private RelativeLayout eventLayout;
	
	private ImageView chatIcon;
	private ImageView gameIcon;
	private ImageView accountIcon;
	private ImageView arrowImage;
	private ImageView statusIcon;
	private TextView messageText;

	private LinearLayout chatContainer;
	private RelativeLayout bodyLayout;

	Logger logger = new Logger(AppUtils.getSdkVersion());

	/**
	 * Set and cleared by the scale animations' listeners; while true, both show and hide return
	 * without doing anything.
	 */
	public Boolean isAnimating = false;

	public Boolean isShown = false;

	/**
	 * While true, the delayed scale-in in show() does nothing; of the methods here, only
	 * resetParams clears it.
	 */
	public Boolean isLocked = false;

	/**
	 * Set by show(); while true, a non-message show() is ignored until hide, dismiss or
	 * resetParams clears it.
	 */
	private boolean isShowing = false;
	/**
	 * Keeps a second hide() from starting while the scale-out runs.
	 */
	private boolean isHiding = false;

	/**
	 * True while nothing has been opened since the last hide or dismiss; the chat preview is only
	 * shown while idle.
	 */
	private boolean isIdle = true;

	public boolean showingMessage = false;

	/**
	 * Static, so all instances share one dialog. It is built again for each error shown while it
	 * is not showing. While it is showing, taps on the event and chat rows open nothing.
	 */
	private static Dialog confirmDialog = null;

	public MeMenuView(Context context, ResultListener<String> _listener) {
		super(context);

		logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());

		mContext = context;
		resultListener = _listener;

		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				AppUtils.OVERLAY_WINDOW_TYPE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// INIT ROOT VIEW

		rootView = (RelativeLayout) inflater.inflate(
				ResourceHelper.getLayoutId("me_menu_left"), null);

		rootView.setVisibility(View.GONE);

		// INIT COMPONENTS

		initView();
		setupClickListeners();

		// ADD TO WINDOW MANAGER

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParentView = new FrameLayout(mContext);
		// The wrapper goes into the window at construction, so show() only has to update its
		// position.
		windowManager.addView(mParentView, this.layoutParams);
		mParentView.addView(rootView);
		// The content starts hidden, so the window is present but shows nothing.
		rootView.setVisibility(View.GONE);

	}

	/**
	 * Sets the status icon from the type (CHAT, LOGOUT, LOGIN; any other type keeps the current
	 * icon), then replaces the text. If the preview row is visible, the old text fades out and the
	 * new text fades in.
	 */
	private void updateMessage(ChatMessage msgItem) {
		final String message = msgItem.getMessage();

		String type = msgItem.getType();
		if ("CHAT".equals(type)) {
			statusIcon
					.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_chat_up"));
		}
		else if ("LOGOUT".equals(type)) {
			statusIcon
					.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_stt_offline"));
		}
		else if ("LOGIN".equals(type)) {
			statusIcon
					.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_stt_online"));
		}

		if (chatContainer.getVisibility() == View.VISIBLE) {
			// Fadein
			final Animation fadeInAnim = AnimationUtils.loadAnimation(mContext,
					ResourceHelper.getAnimId("sdk_mobo_chat_fade_in"));
			final Animation fadeOutAnim = AnimationUtils.loadAnimation(
					mContext, ResourceHelper.getAnimId("sdk_mobo_chat_fade_out"));
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The message is parsed as HTML and emoticons are added at size 20 using the
					// SDK's current activity.
					Spannable spannable = EmoticonData.buildEmoticonText(MoboSDK.getInstance().getActivity(),
							Html.fromHtml(message), 20);

					messageText.setText(spannable);
					messageText.startAnimation(fadeInAnim);
				}
			});

			messageText.startAnimation(fadeOutAnim);

		}
		else {
			// With the preview row hidden, the raw message text is set with no HTML or emoticon
			// handling.
			messageText.setText(msgItem.getMessage());
		}

	}

	private float dpToPx(int dp) {
		// Example: at density 3.0, 110 dp gives 330 px.
		return dp * getResources().getDisplayMetrics().density;
	}

	private void initView() {

		supportLayout = (RelativeLayout) rootView
				.findViewById(ResourceHelper.getIdId("popup_chat_support_left"));
		gameLayout = (RelativeLayout) rootView
				.findViewById(ResourceHelper.getIdId("popup_game_left"));
		chatLayout = (RelativeLayout) rootView
				.findViewById(ResourceHelper.getIdId("popup_chat_left"));
		eventLayout = (RelativeLayout) rootView.
                findViewById(ResourceHelper.getIdId("popup_event_left"));

		chatIcon = (ImageView) rootView
				.findViewById(ResourceHelper.getIdId("image_chat_mebutton"));
		gameIcon = (ImageView) rootView
				.findViewById(ResourceHelper.getIdId("image_game_mebutton"));
		accountIcon = (ImageView) rootView
				.findViewById(ResourceHelper.getIdId("image_account_mebutton"));

		chatContainer = (LinearLayout) rootView
				.findViewById(ResourceHelper.getIdId("layout_chat_left"));
		// Status icon and message text are looked up inside the preview container.
		statusIcon = (ImageView) chatContainer
				.findViewById(ResourceHelper.getIdId("img_status"));
		messageText = (TextView) chatContainer
				.findViewById(ResourceHelper.getIdId("tv_mess_chat"));

		arrowImage = (ImageView) rootView.findViewById(ResourceHelper.getIdId("imageView4"));

		bodyLayout = (RelativeLayout) rootView
				.findViewById(ResourceHelper.getIdId("layout_body"));

        // Rows are hidden from NotificationSettings only here, so later settings changes do not
        // reach an existing instance.
        if (!NotificationSettings.getInstance().isEvent()) {
            eventLayout.setVisibility(View.GONE);
        }
		if (!NotificationSettings.getInstance().isChat()) {
			chatLayout.setVisibility(View.GONE);
		}
		if (!NotificationSettings.getInstance().isGame()) {
			gameLayout.setVisibility(View.GONE);
		}
		if (!NotificationSettings.getInstance().isGm()) {
			supportLayout.setVisibility(View.GONE);
		}
	}

	private void setupClickListeners() {
        // All five views share onClick; chatContainer is the preview row, not the chat row.
        eventLayout.setOnClickListener(this);
		chatContainer.setOnClickListener(this);
		supportLayout.setOnClickListener(this);
		gameLayout.setOnClickListener(this);
		chatLayout.setOnClickListener(this);
	}

	private void clearMessage() {
		messageText.setText("");
	}

	/**
	 * isNewMessage false opens the full menu with a scale-in after 100 ms. isNewMessage true only
	 * shows chatItem's message, and needs chatItem to be non-null. Calls are ignored during an
	 * animation, or while already showing unless forced.
	 */
	public void show(WindowManager.LayoutParams layoutParams, final Boolean isNewMessage,
                     final ChatMessage chatItem, final Boolean notifyEnabled) {
		// The lock only covers this block; animation listeners and posted runnables change the
		// flags later, outside it.
		synchronized (this) {

			// A message update can pass while isShowing is true, but nothing passes while an
			// animation runs.
			if (isAnimating || (isShowing && !isNewMessage)) {
				return;
			}

			// Once set, this stays true until hide, dismiss or resetParams runs, even if the
			// delayed scale-in is skipped.
			isShowing = true;

			final Animation scaleInAnim = AnimationUtils.loadAnimation(mContext,
					ResourceHelper.getAnimId("scale_in_left"));

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;

			// Example: density 2, screen width 1080, button x 900 gives 900 − 220 = 680; the limit
			// is 1080 − 600 = 480, so x becomes 480. y is copied unchanged.
			this.layoutParams.x = layoutParams.x
					- (int) dpToPx(110);
			if (this.layoutParams.x > width - (int) dpToPx(300)) {
				this.layoutParams.x = width - (int) dpToPx(300);
			}
			this.layoutParams.y = layoutParams.y;

			windowManager.updateViewLayout(mParentView, this.layoutParams);

			Handler handler = new Handler();

			scaleInAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
					isIdle = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					isShown = true;
					isHiding = false;
				}
			});

			// All three parts are made visible first; each branch below then hides what it does
			// not use.
			chatContainer.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.VISIBLE);
			bodyLayout.setVisibility(View.VISIBLE);

			if (!isNewMessage) {
				chatContainer.setVisibility(View.GONE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// Checked when the runnable runs, so a lock or removal of the button
						// during the 100 ms cancels the scale-in.
						if (!isLocked && AppGuiManager.mebtnFlag) {
							rootView.setVisibility(View.VISIBLE);
							rootView.startAnimation(scaleInAnim);
						}
					}
				}, 100);
			}
			else {
				// A forced update with message notices turned off clears the state, so a later
				// normal show() is not blocked by isShowing.
				if (!notifyEnabled) {
					isIdle = false;
					isShowing = false;
					isAnimating = false;
					isShown = false;
				}

				// A NON_UNREAD item never shows the preview.
				if ("NON_UNREAD".equals(chatItem.getType())) {
					isIdle = false;
				}

				// Only when idle are the arrow and body hidden so the preview row shows on its
				// own.
				if (isIdle) {

					showingMessage = true;

					arrowImage.setVisibility(View.GONE);
					bodyLayout.setVisibility(View.GONE);

					Handler chatHandler = new Handler();
					chatHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateMessage(chatItem);

							rootView.setVisibility(View.VISIBLE);

							// isShowing is still true here, so a normal show() is ignored while
							// the preview is up until hide or dismiss.
							isShown = true;
						}
					}, 100);

				}
				else {
					chatContainer.setVisibility(View.GONE);
				}
			}
		}

	}

	public void hide() {
		synchronized (this) {
			// Starts only when the content is visible and no hide or animation is already running.
			if (rootView.getVisibility() == View.VISIBLE
					&& (!isHiding && !isAnimating)) {
				isHiding = true;
				Animation scaleOutAnim = AnimationUtils.loadAnimation(mContext,
						ResourceHelper.getAnimId("scale_out_left"));
				scaleOutAnim
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								isAnimating = true;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// INVISIBLE at once and GONE 100 ms later; all flags except
								// isLocked are reset and the preview text is cleared.
								rootView.setVisibility(View.INVISIBLE);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										rootView.setVisibility(View.GONE);
									}
								}, 100);

								isAnimating = false;
								isShown = false;
								isShowing = false;
								isHiding = false;
								isIdle = true;
								showingMessage = false;
								clearMessage();
							}
						});
				rootView.startAnimation(scaleOutAnim);
			}
		}

	}

	/**
	 * Every tap first fetches the user level, and the waiting dialog is closed on both success and
	 * failure. On failure the tap does nothing. The level is stored before the tapped row is
	 * handled.
	 */
	@Override
	public void onClick(final View v) {

		// Chat views are reset before the level request, whatever row was tapped.
		AppGuiManager.getInstance().resetChatViews();
		AppUtils.showWaitingDialog();
		MoboApi.getInstance().checkLevel(UserSession.getInstance().getAccessToken(),new ResultListener<String>() {

			@Override
			public void onFail(String error) {
				AppUtils.hideWatingDialog();
			}

			@Override
			public void onSuccess(String jsonObj) {
				// The level comes from the data object of the response message.
				ModelAuthorizeFacebook pInfo = Message.fromJson(jsonObj, Message.class).getDataObject( ModelAuthorizeFacebook.class);

				// UPDATE USER LEVEL

				UserSession.getInstance().setLevel(pInfo.getLevel());
                UserLevel.getInstance().setLevel(pInfo.getLevel());

				// The event row opens only when the shared confirm dialog is absent or not
				// showing, and passes 2 to showLoadingView.
				if (v == eventLayout) {
					if (confirmDialog == null || !confirmDialog.isShowing()) {
						resultListener.onSuccess("");
						AppGuiManager.getInstance().showLoadingView(2);
					}

				}
				else if (v == chatContainer) {
					// A chat reconnect is requested only when the user is active, the button and
					// GM are enabled, and chat is neither connected nor enabled.
					if (UserSession.getInstance().isActive() &&
							NotificationSettings.getInstance().isMeButton() &&
							!SmartfoxService.isConnected() &&
							!ChatSettings.getInstance().isChatEnabled()&&
							NotificationSettings.getInstance().isGm()) {

						SmartfoxService.connectIfNeeded();
					}

					if (confirmDialog == null || !confirmDialog.isShowing()) {
						resultListener.onSuccess("");
						AppGuiManager.getInstance().showLoadingView(1);
					}
				}
				else if (v == supportLayout) {
					if (UserSession.getInstance().isActive() &&
							NotificationSettings.getInstance().isMeButton() &&
							!SmartfoxService.isConnected() &&
							!ChatSettings.getInstance().isChatEnabled()&&
							NotificationSettings.getInstance().isGm()) {

						SmartfoxService.connectIfNeeded();
					}

					// An inactive user goes straight to the view without the support-user or
					// network checks, if canShowLayer allows it.
					if (!UserSession.getInstance().isActive()) {
						if(AppGuiManager.getInstance().canShowLayer()){
							dismiss();
							resultListener.onSuccess("");
							AppGuiManager.getInstance().showLoadingView(-1);
						}
					}
					else {
						// Under maintenance the view is opened the same way, when canShowLayer
						// allows it.
						if (ChatSettings.getInstance().isMaintenance() ) {

                            if(AppGuiManager.getInstance().canShowLayer()){
								dismiss();
								resultListener.onSuccess("");
								AppGuiManager.getInstance().showLoadingView(-1);
							}
                        } else {

							// With no support user, the menu is dismissed and an error dialog is
							// shown. A fresh dialog is built only when none is showing.
							if (ChatSettings.getInstance().getSupportUser() == null) {
								dismiss();
								if (confirmDialog == null || !confirmDialog.isShowing()) {
									Resources arg = MoboSDK.getInstance().getActivity().getResources();
									confirmDialog = AppGuiManager.getInstance().createOkDialog(
											arg.getString(ResourceHelper.getStringId(
													"error_dialog_gm_fail")),
											arg.getString(ResourceHelper.getStringId(
													"common_title_report")),
											arg.getString(ResourceHelper.getStringId(
													"common_title_ok")));
								}
								if (!confirmDialog.isShowing()) {
									confirmDialog.show();
								}
							}
							else {
								// Both a network connection and a chat connection are needed;
								// otherwise a network error dialog is shown.
								if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
									if(AppGuiManager.getInstance().canShowLayer()){
										dismiss();
										resultListener.onSuccess("");
										AppGuiManager.getInstance().showLoadingView(-1);
									}
								}
								else {

									dismiss();

									if (confirmDialog == null || !confirmDialog.isShowing()) {
										Resources arg = MoboSDK.getInstance().getActivity().getResources();
										confirmDialog = AppGuiManager.getInstance().createOkDialog(
												arg.getString(
														ResourceHelper.getStringId("error_dialog_network_fail")),
												arg.getString(ResourceHelper.getStringId("common_title_report")),
												arg.getString(ResourceHelper.getStringId("common_title_ok")));
									}
									if (!confirmDialog.isShowing()) {
										confirmDialog.show();
									}

								}
							}
						}
					}
				}
				else if (v == gameLayout) {
					// The game row opens with no canShowLayer check and without dismissing the
					// menu.
					resultListener.onSuccess("");
					AppGuiManager.getInstance().showLoadingView(0);
				}
				else if (v == chatLayout) {
					if(AppGuiManager.getInstance().canShowLayer()){
						dismiss();
						resultListener.onSuccess("");
						AppGuiManager.getInstance().showLoadingView(1);
					}
				}

				// Runs after whichever branch ran; on failure, onFail closes the dialog instead.
				AppUtils.hideWatingDialog();
			}
		});

	}

	/**
	 * Clears isLocked as well, but leaves isIdle, showingMessage, the preview text and visibility
	 * unchanged.
	 */
	public void resetParams() {
		isAnimating = false;
		isShown = false;
		isLocked = false;
		isShowing = false;
		isHiding = false;
	}

	/**
	 * Hides at once with no animation: INVISIBLE now, GONE 100 ms later. isLocked and isHiding are
	 * left as they are.
	 */
	public void dismiss() {

		showingMessage = false;

		isAnimating = false;

		isShown = false;

		rootView.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rootView.setVisibility(View.GONE);
			}
		}, 100);

		isShowing = false;

		isIdle = true;

		clearMessage();
	}

}
