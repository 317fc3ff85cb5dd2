/*
 * Draws a floating menu in its own overlay window next to a movable button. The constructor
 * inflates the menu, hides it, and attaches it through a FrameLayout to the WindowManager. show
 * moves that window beside the button and either zooms in the full menu or shows only a chat strip
 * for an incoming message; hide zooms it out. The flags opening, closing, animating, shown and
 * chatIdle are shared by show, hide, hideMenu and resetParams and decide which calls are ignored.
 * Taps first refresh the user's level from the server, then hand off to AppGuiManager to open the
 * matching screen.
 */
package vn.lanbevan.mobo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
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
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class FloatingMenuView extends View implements View.OnClickListener {

    private final Context mContext;
    private final ViewGroup mParentView;
    private final ViewGroup menuView;

    private WindowManager.LayoutParams layoutParams;
    private ResultListener<String> resultListener;
    private WindowManager windowManager;

    private TextView chatMessageText;
    private RelativeLayout bodyLayout;
    /**
     * These flags are public and boxed but are read unboxed in show and hide, so setting one to
     * null makes those calls throw.
     */
    public Boolean animating = false;
    public Boolean shown = false;
    /**
     * When true, the delayed zoom-in queued by show does nothing; resetParams clears it.
     */
    public Boolean suppressed = false;
    /**
     * opening is set by show and cleared when hide's zoom-out ends, by hideMenu, by resetParams,
     * or by a new-message show with notifications off. closing stops hide from starting a second
     * zoom-out.
     */
    private boolean opening = false;
    private boolean closing = false;
    /**
     * Static, so every instance shares one dialog; it is rebuilt with the current message
     * whenever it is needed and not already on screen.
     */
    private static Dialog errorDialog = null;

    // layout
    private RelativeLayout eventPopup, supportPopup, gamePopup, chatPopup;
    private LinearLayout chatRightLayout;
    private ImageView statusImage, dividerImage, chatMeButtonImage, gameMeButtonImage, accountMeButtonImage;

    /**
     * True when a new message may show the chat strip. It goes false while the full menu zooms in,
     * or after a NON_UNREAD or notifications-off message, and stays false until hide finishes or
     * hideMenu runs.
     */
    private boolean chatIdle = true;
    public boolean chatShowing = false;

    private boolean ready = true;

    public FloatingMenuView(Context context, ResultListener<String> resultListener) {
        super(context);
        mContext = context;
        this.resultListener = resultListener;

        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath. TRANSLUCENT lets the
        // menu's transparent areas show what is below.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, AppUtils.OVERLAY_WINDOW_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, the x and y values set in show are pixel offsets from the
        // top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater myInflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        menuView = (RelativeLayout) myInflate.inflate(ResourceHelper.getLayoutId("me_menu"), null);
        menuView.setVisibility(View.GONE);
        initView();
        setClickListeners();

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Within this class the FrameLayout stays attached to the window once added; showing and
        // hiding only change menuView's visibility.
        mParentView = new FrameLayout(mContext);
        windowManager.addView(mParentView, layoutParams);
        mParentView.addView(menuView);
        menuView.setVisibility(View.GONE);

    }

    /**
     * Sets the strip's status icon for CHAT, LOGOUT and LOGIN messages and leaves it unchanged for
     * any other type, then replaces the text. If the strip is visible, the old text fades out, and
     * once that ends the new text, parsed as HTML with emoticons at size 20, fades in. Otherwise
     * the raw message is set at once, with no HTML or emoticon parsing.
     */
    private void showChatMessage(ChatMessage notification) {

        final String message = notification.getMessage();

        String type = notification.getType();

        if ("CHAT".equals(type)) {
            statusImage.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tab_chat_up"));
        } else if ("LOGOUT".equals(type)) {
            statusImage.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_stt_offline"));
        } else if ("LOGIN".equals(type)) {
            statusImage.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_stt_online"));
        }

        if (chatRightLayout.getVisibility() == View.VISIBLE) {
            // use animation
            final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, ResourceHelper.getAnimId("sdk_mobo_chat_fade_in"));
            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, ResourceHelper.getAnimId("sdk_mobo_chat_fade_out"));
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    Spannable spannable = EmoticonData.buildEmoticonText(
                            MoboSDK.getInstance().getActivity(), Html.fromHtml(message), 20);
                    chatMessageText.setText(spannable);
                    chatMessageText.startAnimation(fadeInAnimation);

                }
            });

            chatMessageText.startAnimation(fadeOutAnimation);
        } else {
            chatMessageText.setText(notification.getMessage());
        }
    }

    /**
     * Multiplies dp by the screen density. At density 2.0, 30 dp gives 60.0 px.
     */
    private float dpToPx(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Looks up the child views once and hides each popup whose feature is off in
     * NotificationSettings. The settings are read only here, so later changes show only on a new
     * FloatingMenuView.
     */
    private void initView() {
        gamePopup = (RelativeLayout) menuView
                .findViewById(ResourceHelper.getIdId("popup_game"));
        supportPopup = (RelativeLayout) menuView
                .findViewById(ResourceHelper.getIdId("popup_support"));
        chatPopup = (RelativeLayout) menuView
                .findViewById(ResourceHelper.getIdId("popup_chat"));
        eventPopup = (RelativeLayout) menuView
                .findViewById(ResourceHelper.getIdId("popup_event"));
        chatMeButtonImage = (ImageView) menuView
                .findViewById(ResourceHelper.getIdId("image_chat_mebutton2"));
        gameMeButtonImage = (ImageView) menuView
                .findViewById(ResourceHelper.getIdId("image_game_mebutton2"));
        accountMeButtonImage = (ImageView) menuView
                .findViewById(ResourceHelper.getIdId("image_account_mebutton2"));
        chatRightLayout = (LinearLayout) menuView
                .findViewById(ResourceHelper.getIdId("layout_chat_right"));
        statusImage = (ImageView) chatRightLayout
                .findViewById(ResourceHelper.getIdId("img_status"));
        chatMessageText = (TextView) chatRightLayout
                .findViewById(ResourceHelper.getIdId("tv_mess_chat"));
        dividerImage = (ImageView) menuView
                .findViewById(ResourceHelper.getIdId("imageView4"));
        bodyLayout = (RelativeLayout) menuView
                .findViewById(ResourceHelper.getIdId("layout_body"));

        if (!NotificationSettings.getInstance().isEvent()) {
            eventPopup.setVisibility(View.GONE);
        }
        if (!NotificationSettings.getInstance().isChat()) {
            chatPopup.setVisibility(View.GONE);
        }
        if (!NotificationSettings.getInstance().isGame()) {
            gamePopup.setVisibility(View.GONE);
        }
        if (!NotificationSettings.getInstance().isGm()) {
            supportPopup.setVisibility(View.GONE);
        }

    }

    /**
     * All five targets share onClick, which tells them apart by comparing the clicked view with
     * these fields.
     */
    private void setClickListeners() {
        eventPopup.setOnClickListener(this);
        chatRightLayout.setOnClickListener(this);
        supportPopup.setOnClickListener(this);
        gamePopup.setOnClickListener(this);
        chatPopup.setOnClickListener(this);
    }

    private void clearChatText() {
        chatMessageText.setText("");
    }

    /**
     * Opens the menu next to the button. With isNewMessage false the full menu zooms in. With
     * isNewMessage true only the chat strip may show, and only when notifyEnabled is true and the
     * message type is not NON_UNREAD. isNewMessage and notifyEnabled are unboxed, so null throws
     * NullPointerException, and chatMessage must be non-null on the new-message path. It uses new
     * Handler, so call it on a thread with a Looper.
     */
    public void show(final WindowManager.LayoutParams meButtonParams, Boolean isNewMessage, ChatMessage chatMessage, Boolean notifyEnabled) {

        // The lock covers only the checks and the scheduling. Animation listeners and posted tasks
        // run later, outside it.
        synchronized (this) {
            // Reads as animating || (opening && !isNewMessage): a new-message call may pass while
            // opening is still set, but never during an animation.
            if (animating || opening && !isNewMessage)
                return;

            // Only a notifications-off new message clears this again inside show. After a
            // full-menu call, more full-menu calls are ignored until hide's zoom-out ends,
            // hideMenu runs or resetParams clears it.
            opening = true;

            final Animation zoomIn = AnimationUtils.loadAnimation(mContext, ResourceHelper.getAnimId("scale_in_right"));

            // Example at density 2.0: a button at x = -100 gives -100 + 60 = -40, which the clamp
            // below raises to 60.
            layoutParams.x = meButtonParams.x + (int) dpToPx(30);

            // keep the menu at least 30dp from the left edge
            if (layoutParams.x < (int) dpToPx(30)) {
                layoutParams.x = (int) dpToPx(30);
            }
            layoutParams.y = meButtonParams.y;
            windowManager.updateViewLayout(mParentView, layoutParams);
            // All three parts are made visible first, and each branch below then hides what it
            // does not need.
            chatRightLayout.setVisibility(View.VISIBLE);

            dividerImage.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.VISIBLE);

            if (!isNewMessage) {
                chatRightLayout.setVisibility(View.GONE);
                zoomIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        // chatIdle goes false as the zoom starts, so new-message calls keep the
                        // strip hidden while the full menu is up.
                        animating = true;
                        chatIdle = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                        shown = true;
                        closing = false;
                    }
                });
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // suppressed and AppGuiManager.mebtnFlag are checked when the task runs.
                        // If either blocks it, the menu stays GONE while opening remains true.
                        if (!suppressed && AppGuiManager.mebtnFlag) {
                            menuView.setVisibility(View.VISIBLE);
                            menuView.startAnimation(zoomIn);
                        }
                    }
                }, 100);

            } else {
                // With notifications off, the state flags are cleared and chatIdle goes false,
                // which sends this call to the branch that hides the strip.
                if (!notifyEnabled) {
                    chatIdle = false;
                    opening = false;
                    animating = false;
                    shown = false;
                }

                // A NON_UNREAD message never shows the strip, and chatIdle stays false for later
                // messages until hide or hideMenu resets it.
                if ("NON_UNREAD".equals(chatMessage.getType())) {
                    chatIdle = false;
                }

                // Strip-only path: the divider and body are hidden so only the chat row appears.
                // It shows 100 ms later with no zoom, so animating stays false.
                if (chatIdle) {
                    chatShowing = true;
                    dividerImage.setVisibility(View.GONE);
                    bodyLayout.setVisibility(View.GONE);
                    final ChatMessage chatMsg = chatMessage;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showChatMessage(chatMsg);
                            menuView.setVisibility(View.VISIBLE);
                            shown = true;
                        }
                    }, 100);
                } else {
                    // No strip; if the full menu is already up, it stays as it is.
                    chatRightLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Zooms the menu out only when it is VISIBLE and no close or animation is running, so an
     * INVISIBLE or GONE menu is ignored. When the zoom-out ends, the menu goes INVISIBLE and then
     * GONE 100 ms later, the state and chat flags are reset, and the chat text is cleared.
     * suppressed is left unchanged.
     */
    public void hide() {

        synchronized (this) {
            if (menuView.getVisibility() != View.VISIBLE) {
                return;
            }

            if (closing || animating) {
                return;
            }

            closing = true;

            Animation zoomOut = AnimationUtils.loadAnimation(mContext, ResourceHelper.getAnimId("scale_out_right"));
            zoomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuView.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            menuView.setVisibility(View.GONE);
                        }
                    }, 100);
                    animating = false;
                    shown = false;
                    opening = false;
                    closing = false;
                    chatIdle = true;
                    chatShowing = false;
                    clearChatText();
                }
            });

            menuView.startAnimation(zoomOut);

        }
    }

    /**
     * Each tap shows a waiting dialog and asks MoboApi for the user's level using the session's
     * access token. Only on success does it store the level in UserSession and UserLevel and act
     * on the tapped view; either outcome dismisses the waiting dialog. Each branch that opens a
     * screen calls resultListener.onSuccess with an empty string and then showLoadingView with
     * that screen's index.
     */
    @Override
    public void onClick(final View view) {
        AppGuiManager.getInstance().resetChatViews();
        AppUtils.showWaitingDialog();
        MoboApi.getInstance().checkLevel(
                UserSession.getInstance().getAccessToken(),
                new ResultListener<String>() {

                    @Override
                    public void onSuccess(final String result) {
                        final ModelAuthorizeFacebook jsonData = Message
                                .fromJson(result, Message.class)
                                .getDataObject(ModelAuthorizeFacebook.class);

                        UserSession.getInstance().setLevel(jsonData.getLevel());
                        UserLevel.getInstance().setLevel(jsonData.getLevel());

                        // The event screen opens with index 2, but only when no error dialog is on
                        // screen.
                        if (view == eventPopup) {
                            if (errorDialog == null || !errorDialog.isShowing()) {
                                resultListener.onSuccess("");
                                AppGuiManager.getInstance().showLoadingView(2);
                            }

                        } else if (view == chatRightLayout) {
                            // Starts a chat connection when the user is active, the button and
                            // support features are on, and chat is neither enabled nor connected.
                            // The screen below opens without waiting on that call.
                            if (UserSession.getInstance().isActive() && NotificationSettings.getInstance().isMeButton()
                                    && !ChatSettings.getInstance().isChatEnabled() && !SmartfoxService.isConnected()
                                    && NotificationSettings.getInstance().isGm()) {
                                SmartfoxService.connectIfNeeded();
                            }
                            if (errorDialog == null || !errorDialog.isShowing()) {
                                resultListener.onSuccess("");
                                AppGuiManager.getInstance().showLoadingView(1);
                            }
                        } else if (view == supportPopup) {
                            if (UserSession.getInstance().isActive() && NotificationSettings.getInstance().isMeButton()
                                    && !ChatSettings.getInstance().isChatEnabled() && !SmartfoxService.isConnected()
                                    && NotificationSettings.getInstance().isGm()) {
                                SmartfoxService.connectIfNeeded();
                            }

                            // The order matters here. An inactive user or chat maintenance opens
                            // the support screen with no error dialog. A missing support user, or
                            // no connection or chat disabled, shows an error dialog instead.
                            if (!UserSession.getInstance().isActive()) {
                                if (AppGuiManager.getInstance().canShowLayer()) {
                                    hideMenu();
                                    resultListener.onSuccess("");
                                    AppGuiManager.getInstance().showLoadingView(-1);
                                }
                            } else if (ChatSettings.getInstance().isMaintenance()) {
                                if (AppGuiManager.getInstance().canShowLayer()) {
                                    hideMenu();
                                    resultListener.onSuccess("");
                                    AppGuiManager.getInstance().showLoadingView(-1);
                                }
                            } else if (ChatSettings.getInstance().getSupportUser() == null) {
                                // The menu hides at once. A dialog that is already showing is
                                // reused, so repeated taps do not stack dialogs.
                                hideMenu();
                                if (errorDialog == null || !errorDialog.isShowing()) {
                                    Resources res = MoboSDK.getInstance().getActivity().getResources();
                                    errorDialog = AppGuiManager.getInstance().createOkDialog(
                                            res.getString(ResourceHelper.getStringId("error_dialog_gm_fail")),
                                            res.getString(ResourceHelper.getStringId(
                                                    "common_title_report")),
                                            res.getString(
                                                    ResourceHelper.getStringId("common_title_ok")));
                                }

                                // A freshly built dialog is not yet showing, so this shows it; a
                                // dialog already on screen is left alone.
                                if (!errorDialog.isShowing()) {
                                    errorDialog.show();
                                }
                            } else if (!AppUtils.checkConn(MoboSDK.getInstance().getActivity())
                                    || !ChatSettings.getInstance().isChatEnabled()) {
                                hideMenu();
                                if (errorDialog == null || !errorDialog.isShowing()) {
                                    Resources res = MoboSDK.getInstance().getActivity().getResources();
                                    errorDialog = AppGuiManager.getInstance().createOkDialog(
                                            res.getString(
                                                    ResourceHelper.getStringId(
                                                            "error_dialog_network_fail")),
                                            res.getString(
                                                    ResourceHelper.getStringId(
                                                            "common_title_report")),
                                            res.getString(
                                                    ResourceHelper.getStringId("common_title_ok")));
                                }

                                if (!errorDialog.isShowing()) {
                                    errorDialog.show();
                                }
                            } else if (AppGuiManager.getInstance().canShowLayer()) {
                                hideMenu();
                                resultListener.onSuccess("");
                                AppGuiManager.getInstance().showLoadingView(-1);
                            }

                        } else if (view == gamePopup) {
                            if (AppGuiManager.getInstance().canShowLayer()) {
                                resultListener.onSuccess("");
                                AppGuiManager.getInstance().showLoadingView(0);
                            }
                        } else if (view == chatPopup) {
                            // Unlike the other branches, the chat popup opens without checking
                            // canShowLayer or the error dialog.
                            resultListener.onSuccess("");
                            AppGuiManager.getInstance().showLoadingView(1);
                        }
                        AppUtils.hideWatingDialog();
                    }

                    @Override
                    public void onFail(String reason) {
                        AppUtils.hideWatingDialog();
                    }
                });
    }

    /**
     * Clears the open, close, animation, shown and suppressed flags without touching views,
     * chatIdle or chatShowing. Afterwards, show accepts a full-menu call again.
     */
    public void resetParams() {
        animating = false;
        shown = false;
        suppressed = false;
        opening = false;
        closing = false;
    }

    /**
     * Hides the menu at once with no animation, the same way hide's zoom-out ends: INVISIBLE now,
     * GONE 100 ms later, flags cleared and chat text emptied. It leaves closing and suppressed
     * unchanged and needs a thread with a Looper for its Handler.
     */
    public void hideMenu() {
        this.chatShowing = false;
        animating = false;
        shown = false;
        menuView.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuView.setVisibility(View.GONE);
            }
        }, 100);
        opening = false;
        chatIdle = true;
        clearChatText();
    }
}
