/*
 * A floating button in its own overlay window, with a notification badge that can sit on its left
 * or right side. The constructor inflates the layout, wraps it in a FrameLayout and prepares the
 * window params, but attaches nothing to the window. showAt or showWithUpdate adds the wrapper at
 * the given x/y and sets AppGuiManager.mebtnFlag, and removeFromWindow detaches it and clears the
 * flag. setNotifyCount stores one count in both badge texts, and updateByPosition later chooses
 * the badge side from the button's x. Badge vibration runs only after setVibrateAnimaiton(true).
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.util.AppUtils;

public class MeButtonView extends View {
  private final ViewGroup rootView;
  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;
  public ImageView meButtonImage;
  private final Context mContext;
  public final ViewGroup mParentView;

  private RelativeLayout backgroundLayout;

  private RelativeLayout leftNotifyLayout;
  private RelativeLayout rightNotifyLayout;
  private TextView leftNotifyText;
  private TextView rightNotifyText;

  private Animation vibrateAnimation;

  public static String notifyAction = "SDKMoboNotifyMessage";
  /**
   * Read by dimAfterDelay; while true, the image stays at full opacity after the delay.
   */
  public Boolean isActive = false;
  private Boolean vibrateEnabled = false;

  public MeButtonView(final Context context, final WindowManager windowManager) {
    super(context);

    this.windowManager = windowManager;
    mContext = context;

    // TYPE_PHONE (TYPE_APPLICATION_OVERLAY from Android 8) places the window above application
    // windows. FLAG_NOT_FOCUSABLE sends key input
    // to the window underneath. With TOP|LEFT gravity, x and y are pixel offsets from the top-left
    // corner.
    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            AppUtils.OVERLAY_WINDOW_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflated with no parent, so the wrapper created below becomes the only parent of this
    // layout.
    rootView = (RelativeLayout) inflater.inflate(ResourceHelper.getLayoutId("me_button"), null);

    initView();
    setupListeners();

    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // The FrameLayout wrapper, not rootView, is what gets added to and removed from the window.
    mParentView = new FrameLayout(mContext);
    mParentView.addView(rootView);

    vibrateAnimation = AnimationUtils.loadAnimation(mContext, ResourceHelper.getAnimId("sdk_mobo_image_vibrate_animation"));
    vibrateAnimation.setFillEnabled(true);
  }

  private void initView() {
    meButtonImage = (ImageView) rootView.findViewById(ResourceHelper.getIdId("my_popup_me_button"));

    backgroundLayout = (RelativeLayout) rootView.findViewById(ResourceHelper.getIdId("back_ground"));

    leftNotifyLayout = (RelativeLayout) rootView.findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_rl_messages_notification"));
    rightNotifyLayout = (RelativeLayout) rootView.findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_rl_messages_notification_r"));

    leftNotifyText = (TextView) rootView.findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_tv_notify_messages"));
    rightNotifyText = (TextView) rootView.findViewById(ResourceHelper.getIdId("sdk_mobo_tab_chat_tv_notify_messages_r"));

    // Both texts start at "0", which the badge logic treats as nothing to show; resetNotify then
    // hides both badges.
    leftNotifyText.setText("0");
    rightNotifyText.setText("0");

    resetNotify();
  }

  private void setupListeners() {
  }

  private void resetNotify() {
    clearNotifyAnimations();
    leftNotifyLayout.setVisibility(View.GONE);
    rightNotifyLayout.setVisibility(View.GONE);
  }

  public void showAt(WindowManager.LayoutParams layoutParams) {
    // The flag is set before addView, so it stays true even when addView throws.
    AppGuiManager.mebtnFlag = true;

    // Only x and y are taken from the caller; type, flags, gravity and size stay as set in the
    // constructor.
    this.layoutParams.x = layoutParams.x;
    this.layoutParams.y = layoutParams.y;

    try {
      // addView throws if the wrapper is already attached; the exception is swallowed, so a
      // repeated call leaves the window where it was.
      windowManager.addView(mParentView, this.layoutParams);
      mParentView.setVisibility(VISIBLE);
    }
    catch (Exception e) {}
  }

  /**
   * Both sides share one Animation object; nothing starts unless vibrateEnabled is true.
   */
  public void vibrate(Boolean left, Boolean right) {
    if(vibrateEnabled) {
      if (right) {
        rightNotifyLayout.startAnimation(vibrateAnimation);
      }
      if (left) {
        leftNotifyLayout.startAnimation(vibrateAnimation);
      }
    }
  }

  /**
   * Worked case: showLeft true, count "3" hides both badges, shows the left one, puts "3" in both
   * texts and vibrates the left side if enabled. Both texts get the count so updateByPosition can
   * later show either side.
   */
  public void setNotifyCount(Boolean showLeft, String count) {
    resetNotify();
    if (showLeft) {
      leftNotifyLayout.setVisibility(View.VISIBLE);
      leftNotifyText.setText(count);
      rightNotifyText.setText(count);

      if (vibrateEnabled && !"0".equals(leftNotifyText.getText())) {
        vibrate(true, false);
      }
    } else {
      rightNotifyLayout.setVisibility(View.VISIBLE);
      leftNotifyText.setText(count);
      rightNotifyText.setText(count);

      if (vibrateEnabled && !"0".equals(rightNotifyText.getText())) {
        vibrate(false, true);
      }
    }

    // Hides a badge again when its count is zero, even one made visible above.
    if ("0".equals(leftNotifyText.getText())) {
      leftNotifyLayout.setVisibility(View.GONE);
    }
    if ("0".equals(rightNotifyText.getText())) {
      rightNotifyLayout.setVisibility(View.GONE);
    }
  }

  public void showWithUpdate(WindowManager.LayoutParams layoutParams) {
    AppGuiManager.mebtnFlag = true;

    // The Handler is bound to the calling thread's Looper, so this must run on a thread that has
    // one.
    Handler handler = new Handler();

    this.layoutParams.x = layoutParams.x;
    this.layoutParams.y = layoutParams.y;

    // Failure here is ignored because the wrapper may already be attached; updateViewLayout below
    // then moves it to the new x/y.
    try {
      windowManager.addView(mParentView, this.layoutParams);
    }
    catch (Exception e) {}

    try {
      windowManager.updateViewLayout(mParentView, this.layoutParams);
    }
    catch (Exception e) {
      // If the wrapper is not attached, updateViewLayout fails and the view is never made visible.
      return;
    }
    // Visibility is set 50 ms later, after the layout update has been posted.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mParentView.setVisibility(VISIBLE);
      }
    }, 50);
  }

  /**
   * Example: with width 1080, x 700 is more than 540, so the right badge shows; x 540 shows the
   * left badge. resetNotify first hides both, so at most one side ends up visible.
   */
  public void updateByPosition(int x, int width) {
    resetNotify();

    if (leftNotifyText == null || rightNotifyText == null) return;

    // When either text is "0", no badge is shown and the method stops.
    if ("0".equals(leftNotifyText.getText()) || "0".equals(rightNotifyText.getText())) {
      if ("0".equals(leftNotifyText.getText())) {
        leftNotifyLayout.setVisibility(View.GONE);
      }
      if ("0".equals(rightNotifyText.getText())) {
        rightNotifyLayout.setVisibility(View.GONE);
      }
      return;
    }

    // Place the badge according to which half of the screen the button is on
    if (x > width / 2) {
      rightNotifyLayout.setVisibility(View.VISIBLE);
      if (vibrateEnabled) {
        vibrate(false, true);
      }
    }
    else {
      leftNotifyLayout.setVisibility(View.VISIBLE);
      if (vibrateEnabled) {
        vibrate(true, false);
      }
    }
  }

  /**
   * The flag is also checked by setNotifyCount and updateByPosition.
   */
  public void setVibrateAnimaiton(Boolean vibrate) {
    this.vibrateEnabled = vibrate;
  }

  public void setBackgroundTransparent() {
    backgroundLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
  }

  public void setBackgroundCircle() {
    backgroundLayout.setBackgroundResource(ResourceHelper.getDrawableId("circle_background"));
  }

  public void clearNotifyAnimations() {
    leftNotifyLayout.clearAnimation();
    rightNotifyLayout.clearAnimation();
  }

  public void removeFromWindow() {
    // The flag is cleared even if removeView throws because the wrapper was not attached.
    AppGuiManager.mebtnFlag = false;

    try {
      windowManager.removeView(mParentView);
    }
    catch (Exception e) {}
  }

  /**
   * Sets full opacity at once, then lowers alpha to 170 of 255 after 1000 ms unless isActive is
   * true by then. Each call posts its own runnable, and earlier ones still run.
   */
  public void dimAfterDelay() {
    meButtonImage.setAlpha(255);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isActive) {
          meButtonImage.setAlpha(170);
        }
      }
    }, 1000);
  }
}
