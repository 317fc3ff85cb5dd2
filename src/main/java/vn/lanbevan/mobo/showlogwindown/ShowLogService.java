/*
 * Runs a floating, draggable overlay that lists log lines received by broadcast. onCreate reads
 * the screen size, builds the LogWindowView and its window params, attaches the drag handler and
 * registers the receiver for LogWindowManager's action. onStartCommand adds the panel when the
 * intent carries logWindown=show. Each received message is logged and prepended to the panel.
 * Dragging moves the window, and releasing may move it toward an edge. onDestroy unregisters the
 * receiver and removes the panel.
 */
package vn.lanbevan.mobo.showlogwindown;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppUtils;

@SuppressLint("NewApi")
public class ShowLogService extends Service {

    /**
     * Runs on the main thread. Messages that arrive before logView exists are only logged.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context,
                              Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");

            if (LogWindowManager.getInstance().logAction.equals(action)) {
                SdkLogger.getInstance().warning("ShowLogSerVice", message);
                if (logView != null) {
                    logView.appendLog(message);
                }
            }
        }

        ;
    };
    /**
     * Static panel size set by initParams and read by the snap logic on release; both stay 0 if
     * initParams fails before assigning them.
     */
    public static int width = 0;
    public static int height = 0;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private LogWindowView logView;
    private int screenWidth;
    private int screenHeight;
    private boolean dragging;

    private void initParams() {
        try {
            DisplayMetrics dMetrics = new DisplayMetrics();
            Display dDisplay = MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay();
            dDisplay.getMetrics(dMetrics);
            // px and py centre a box of 90% of the screen. Example: on a 1080x1920 screen the box
            // is 972x1728, so px=54 and py=96.
            int windownWidth = (int) (dMetrics.widthPixels * .9);
            int windownHight = (int) (dMetrics.heightPixels * .9);

            int px = dMetrics.widthPixels / 2 - windownWidth / 2;
            int py = dMetrics.heightPixels / 2 - windownHight / 2;

            // The panel width is the shorter side of the box minus 100, and the height is half of
            // that. On 1080x1920: width 972-100=872, height 436. applyDimension with
            // COMPLEX_UNIT_PX returns the value unchanged, so both stay in pixels.
            int min = 0;
            if (windownWidth < windownHight) {
                min = windownWidth - 100;
            } else {
                min = windownHight - 100;
            }
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, min, getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, min / 2, getResources().getDisplayMetrics());
            // TYPE_PHONE (from Android 8 TYPE_APPLICATION_OVERLAY) places the panel above other app
            // windows. FLAG_NOT_FOCUSABLE keeps key input going to the window behind it.
            layoutParams = new WindowManager.LayoutParams(
                    width,
                    height,
                    AppUtils.OVERLAY_WINDOW_TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);


            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            layoutParams.x = px;
            layoutParams.y = py;
        } catch (Exception e) {
            // If the activity is missing or reading metrics throws, the panel falls back to
            // wrap-content at the top-left corner. Params that were already built are kept and
            // only moved to 0,0.
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        AppUtils.OVERLAY_WINDOW_TYPE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            }
            layoutParams.x = 0;
            layoutParams.y = 0;
        }
    }

    private void initView() {
        logView = new LogWindowView(getApplicationContext());
    }

    private void setupDragListener() {
        // The listener sits on the FrameLayout wrapper. Returning true claims the gesture, so MOVE
        // and UP events keep arriving.
        logView.mParentView.setOnTouchListener(new View.OnTouchListener() {
            int initialX = 0;
            int initialY = 0;
            int startX;
            int startY;
            float downRawX;
            float downRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down records the window position and the raw touch point. Each move is
                        // measured from these, not from the previous move.
                        dragging = false; // each downPress pattern will start by
                        // false
                        startX = layoutParams.x;
                        startY = layoutParams.y;

                        initialX = layoutParams.x;
                        initialY = layoutParams.y;

                        downRawX = event.getRawX();
                        downRawY = event.getRawY();

                        break;
                    case MotionEvent.ACTION_UP:
                        // Screen size is read again on release so that the size current at release
                        // is used.
                        updateScreenMetrics();

                        // snap the window to the nearest screen edge
                        if (layoutParams.y <= 100) {
                            layoutParams.y = 0;
                        } else if (layoutParams.y >= screenHeight - (100) - height) {
                            layoutParams.y = screenHeight - height;
                        } else if (layoutParams.x <= (screenWidth / 2)) {
                            layoutParams.x = 0;
                        } else if (layoutParams.x > (screenWidth / 2)) {
                            layoutParams.x = screenWidth - width;
                        }

                        // A release within 10 px of the press on both axes counts as a tap, not a
                        // drag.
                        float distance = Math.abs(event.getRawX() - downRawX);
                        float distanceY = Math.abs(event.getRawY() - downRawY);
                        if (distance < 10 && distanceY < 10) {
                            dragging = false;
                        }

                        if (dragging) {

                            synchronized (this) {
                            }

                        }
                        dragging = false;

                        break;
                    case MotionEvent.ACTION_MOVE:

                        logView.setAlpha(255f);
                        dragging = true;
                        // New position = start position + total finger travel. For example, start
                        // x=54, pressed at raw 200, now at 260, gives x=114. showWindow then
                        // applies the params.
                        layoutParams.x = startX + (int) (event.getRawX() - downRawX);
                        layoutParams.y = startY + (int) (event.getRawY() - downRawY);
                        showWindow();
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
    }

    private void updateScreenMetrics() {
        // This is also where windowManager is assigned; showWindow and onDestroy use it, so this
        // must run first, as onCreate does.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkLogger.getInstance().warning("ShowLogSerVice", "on create log service");
        updateScreenMetrics();
        // Order matters: initParams and setupDragListener both need logView. From Android 13 the
        // receiver is registered as not exported, so other apps' broadcasts do not reach it.
        dragging = false;
        initView();
        initParams();
        setupDragListener();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LogWindowManager.getInstance().logAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            SdkLogger.getInstance().error("ShowLogSerVice", "onCreate Error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws if registration failed in onCreate; it is caught separately so that view
            // removal is still tried.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            SdkLogger.getInstance().error("ShowLogSerVice", "onDestroy Error: " + e.getMessage());
        }
        try {
            if (logView != null && logView.mParentView != null) {
                windowManager.removeView(logView.mParentView);
            }
        } catch (Exception e) {
            SdkLogger.getInstance().error("ShowLogSerVice", "onDestroy Error: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLogger.getInstance().warning("ShowLogSerVice", "start comment show log service ");
        // A null intent, as on a sticky restart, or one without the show extra, leaves the panel
        // hidden. START_STICKY asks the system to recreate the service after it is killed.
        if (intent != null) {
            try {

                if (intent.getExtras() != null && intent.getExtras().getString("logWindown") != null) {

                    String command = intent.getExtras().getString("logWindown").toString();
                    SdkLogger.getInstance().warning("ShowLogSerVice", "command : " + command);
                    if ("show".equals(command)) {
                        showWindow();
                    }
                }
            } catch (Exception e) {
                SdkLogger.getInstance().warning("ShowLogSerVice", "can't start show log service ");
            }
        }
        return START_STICKY;
    }

    public void showWindow() {
        try {
            // Once the panel is attached, addView throws on every later call, such as on each drag
            // move; that is only logged, and updateViewLayout applies the current params.
            windowManager.addView(logView.mParentView, layoutParams);
            SdkLogger.getInstance().warning("ShowLogSerVice", "added view to windowns manager ");
        } catch (Exception e) {
            SdkLogger.getInstance().warning("ShowLogSerVice", "fail to add view ");
        }

        windowManager.updateViewLayout(logView.mParentView, layoutParams);
    }
}
