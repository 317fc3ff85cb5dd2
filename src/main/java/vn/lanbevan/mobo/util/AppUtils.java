/*
 * Collects static helpers and shared state for the SDK UI. It scales button, edit text and group
 * heights to a 720-pixel reference screen and applies the bundled font, caching the Typeface once.
 * It downsamples pictures and writes them as JPEG files of roughly 150 KB into the cache
 * directory. It shows a delayed waiting dialog, reads total memory and filters double clicks.
 * checkAuthorizeDevice and the main Handler run the device authorization and logout flow, which
 * clears the local session before showing the next screen.
 */
package vn.lanbevan.mobo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.account.FacebookLogin;
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.view.AccountSelectView;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.mobo.view.LayerInputPhone;
import vn.lanbevan.sdk.lib.ResultListener;

public class AppUtils {

    /**
     * Window type of the SDK's floating windows (Me button, its menus, the log panel): apps that
     * target Android 8 or later may add only TYPE_APPLICATION_OVERLAY there, TYPE_PHONE before.
     */
    public static final int OVERLAY_WINDOW_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

    /**
     * Created together with waitingDialog on its first display and reused afterwards.
     */
    private static ImageView waitingImage;
    private static Animation waitingAnimation;

    // Thiet ke chuan
    public static int baseScreenHeight = 720;
    /**
     * Heights are in dp and are converted and scaled by getScaledHeight against baseScreenHeight.
     */
    public static int buttonBaseHeight = 50;

    public static int editTextBaseHeight = 50;
    public static int defaultPadding = 15;
    public static boolean shownBefore = false;
    public static boolean layerShowing = false;
    public static boolean loginDone = false;
    public static boolean infoUpdated = false;
    public static String referrer = "";
    public static boolean usernameVerified = false;
    public static boolean facebookDone = false;
    public static int showCount = 0;
    public static boolean stageEnabled = true;
    private static String sdkVersion = "";
    private static Typeface typeface = null;
    public static boolean pendingRefresh = false;
    /**
     * Read and reset by checkAuthorizeDevice: true sends one authorize request instead of a server
     * logout.
     */
    public static boolean needAuthorize = false;
    public static boolean layerBlocked = false;
    public static boolean pendingSendGameInfo = false;
    public static boolean pendingUpdateChannel = false;
    public static boolean isUpdateLinkOpened = false;
    public static boolean isPaymentOpen = false;
    public static boolean meButtonEnabled = false;
    public static boolean googleLogged = false;
    public static boolean logoutRequested = false;
    public static boolean restorePhoneOnClose = false;
    public static boolean showChatLayerOnLogin = false;
    public static boolean chatLayerModeZero = false;
    public static boolean chatLayerModeNegative = false;
    /**
     * Which login asked for the Google token: 1 authorizes it with the server, 2 logs in to chat.
     */
    public static int loginType = 0;
    private static String extraInfo = "";

    /**
     * Read only while typeface is still null, so a change after the first font use has no effect.
     */
    public static String fontPath = "fonts/HelveticaNeue-Regular.ttf";
    private static Dialog waitingDialog = null;
    /**
     * Set by showWaitingDialog and cleared by hideWatingDialog; the delayed display checks it, so
     * a hide inside the delay cancels the display.
     */
    private static boolean waitingDialogShowing = false;

    /**
     * Returns kilobytes on both paths (totalMem bytes divided by 1024, or the kB figure from
     * /proc/meminfo), or -1 when the value cannot be read.
     */
    @TargetApi(16)
    public static long getTotalMemory(Context context) {
        long total = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            if (mi != null)
                total = mi.totalMem / 1024;
        } else {
            FileInputStream instream;
            try {
                instream = new FileInputStream("/proc/meminfo");
                try {
                    total = findMemInfoValue("MemTotal", instream);
                } finally {
                    instream.close();
                }
            } catch (IOException e) {
                // A read failure leaves total at -1.
                ;
            }
        }

        return total;
    }


    /**
     * Handler() binds to the Looper of the thread that loads AppUtils, so that thread must have
     * one. Every message first clears the local session and notifies the game's logout listener.
     * arg1 1 then shows the account selection for the devices in obj. arg1 2 shows the phone input
     * layer, or closes the UI when the logout-without-form flag is set.
     */
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            Activity activity = MoboSDK.getInstance().getActivity();
            if (MoboSDK.getInstance().isBugFlag()) {
                SdkLogger.getInstance().info("DEBUG", "logout callback");
            }
            // Runs before the listener call, so the game sees an already cleared session.
            AppUtils.clearData();
            try {
                MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Boolean logoutWithoutForm = false;
            switch (msg.arg1) {
                case 1: {
                    List<ModelAuthorizeDevice> lst = (List<ModelAuthorizeDevice>) msg.obj;
                    AccountSelectView v = new AccountSelectView(activity, lst);
                    AppGuiManager.getInstance().showLayer(v);
                }
                break;
                case 2:

                    try {
                        // parseBoolean yields true only for "true" in any case; a missing resource
                        // throws and is swallowed, leaving false.
                        logoutWithoutForm = Boolean.parseBoolean(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_logout_without_form_flag")));
                    } catch (Exception ex) {
                    }

                    if (logoutWithoutForm == null || !logoutWithoutForm) {
                        AppGuiManager.getInstance().showLayer(new LayerInputPhone(activity));
                    } else {
                        // Closes the current layer and hides the Me button. If a layer is still
                        // current after closing, it marks LayerBase to show a layer again.
                        if (AppGuiManager.getInstance().getCurrentLayer() != null) {
                            AppGuiManager.getInstance().getCurrentLayer().closeButtonPressed();
                        }
                        AppGuiManager.getInstance().hideMebtnOnPause();
                        if (AppGuiManager.getInstance().getCurrentLayer() != null) {
                            LayerBase.showLayerFlag = true;
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    //get num in file
    private static int findMemInfoValue(String pattern, FileInputStream process) {
        // Looks only at the first read of up to 1024 bytes, so the key must lie in that chunk.
        // Only line starts are compared (index 0 or the byte after '\n'). For "MemTotal:   2048000
        // kB" the match ends at index 7, and parseNumberAt returns 2048000. A read returning -1
        // skips the loop and gives -1.
        int result = -1;
        byte[] b = new byte[1024];
        try {
            int n = process.read(b);
            for (int i = 0; i < n; i++) {
                //if is a '\n' character is found, read the line
                if (b[i] == '\n' || i == 0) {
                    // Steps past the newline so the comparison starts at the line's first
                    // character.
                    if (b[i] == '\n') i++;
                    int j;
                    for (j = i; j < n; j++) {
                        // stop at the first character that differs from the pattern
                        if (b[j] != pattern.charAt(j - i))
                            break;

                        // if the strings equals, returns the number
                        if (j - i == pattern.length() - 1)
                            return parseNumberAt(b, j);
                    }
                }
            }
            //If not found return -1
        } catch (IOException | NumberFormatException e) {
        }

        return result;
    }

    /**
     * Seek numeral, inside of array.
     *
     * @param b byte array, which contains numbers
     * @param i position to start seek
     * @return the first number found on the line, or -1 if there is none
     */
    private static int parseNumberAt(byte[] b, int i) {
        //go to the first digit,
        while (i < b.length && b[i] != '\n') {
            //if a digit is found, read the rest
            if (b[i] >= '0' && b[i] <= '9') {
                //seek the end, and parse the number
                int j = i + 1;
                while (j < b.length && b[j] >= '0' && b[j] <= '9') j++;
                // This String constructor takes a high byte of 0 for each char, which maps ASCII
                // digits unchanged. A run too long for int throws NumberFormatException, which
                // findMemInfoValue turns into -1.
                return Integer.parseInt(new String(b, 0, i, j - i));
            }

            i++;
        }
        return -1;
    }

    /**
     * Decodes in two passes: bounds only, then with a sample size for 600x480. The bitmap is then
     * scaled by scaleBitmap and written as JPEG at quality 70 to a file of the same name in the
     * cache directory. The write loop ends once the file is at most 150 KB, or after five writes.
     * Returns null on an IOException.
     */
    public static File scaleAndCompressFile(File cropFile) {
        Options original = new Options();
        original.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropFile.getPath(), original);
        original.inSampleSize = calculateInSampleSize(original, 600, 480);
        original.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(cropFile.getPath(), original);

        Bitmap scale = scaleBitmap(bitmap);
        try {
            File file = new File(MoboSDK.getInstance().getActivity().getCacheDir(),
                    cropFile.getName());
            file.createNewFile();
            int counter = 0;
            do {
                //write the bytes in file
                counter++;
                // The fifth write is the last, which bounds the loop even if the size never drops
                // below the limit.
                if (counter > 5) {
                    break;
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                scale.compress(Bitmap.CompressFormat.JPEG, 70, bo);
                byte[] bb = bo.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bb);

                fos.flush();
                fos.close();
            } while (file.length() > (150 * 1024));
            return file;
        } catch (IOException e) {
            SdkLogger.getInstance().error("MEUtil", "decodeScaledBitmap Error: " + e.getMessage());
        }
        return null;
    }

    private static int calculateInSampleSize(

            Options bfOptions,

            int reqWidth, int reqHeight) {

        // Raw height and width of image

        final int height = bfOptions.outHeight;

        final int width = bfOptions.outWidth;

        // Example: a 2400x1800 source with reqWidth 600 and reqHeight 480 gives width ratio
        // round(4.0)=4 and height ratio round(3.75)=4, so 4. A 1000x500 source gives 2 and 1, and
        // the smaller ratio 1 keeps full resolution.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);

            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }

        return inSampleSize;

    }

    /**
     * Button and EditText are tested before TextView because they are TextView subclasses. They
     * also get their heights rescaled. A view's tag must be null or a String, or the cast throws.
     * Tag "1" keeps a TextView's font, and marks a ViewGroup to be resized to the button height.
     * Children of groups are always styled with Typeface.NORMAL, whatever style was passed.
     */
    public static void applyFontStyle(View v, int style) {
        CharacterStyle cs = null;
        // style 3 means underline, any other value is a Typeface style
        if (style == 3) {
            cs = new UnderlineSpan();
        } else {
            cs = new StyleSpan(style);
        }
        if (typeface == null) {
            typeface = Typeface.createFromAsset(
                    MoboSDK.getInstance().getActivity().getAssets(),
                    fontPath);
        }

        if (v instanceof Button) {
            Button button = ((Button) v);
            setButtonHeight(button);
            button.setTypeface(typeface);
            //Html fontText
            SpannableString content = new SpannableString(button.getText());
            // The span covers the whole current text, which is replaced by the spanned copy.
            content.setSpan(cs, 0, button.getText().toString().length(), 0);
            button.setText(content);
        } else if (v instanceof EditText) {
            EditText editText = ((EditText) v);
            setEditTextHeight(editText);
            editText.setTypeface(typeface);
            //Html fontText
            SpannableString content = new SpannableString(editText.getText());
            content.setSpan(cs, 0, editText.getText().toString().length(), 0);
            editText.setText(content);
        } else if (v instanceof TextView) {
            TextView textView = (TextView) v;
            String tagNotSet = (String) v.getTag();
            if (!"1".equals(tagNotSet)) {
                textView.setTypeface(typeface);
                //Html fontText
                SpannableString content = new SpannableString(textView.getText());
                content.setSpan(cs, 0, textView.getText().toString().length(), 0);
                textView.setText(content);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            String tagNotSet = (String) v.getTag();
            if ("1".equals(tagNotSet)) {
                setGroupHeight(vg);
            }
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFontStyle(vg.getChildAt(i), Typeface.NORMAL);
            }
        }
    }

    /**
     * Check the Internet connection.
     *
     * @param mContext context used to reach the connectivity service
     * @return true if the active network is connected and available
     */
    public static boolean checkConn(Context mContext) {
        boolean result = false;
        ConnectivityManager conn;
        conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, for example in airplane mode, gives null and a result of false.
        NetworkInfo actConn = conn.getActiveNetworkInfo();
        if (actConn != null) {
            result = actConn.isConnected() && actConn.isAvailable();
        }
        SdkLogger.getInstance().debug("MEUtil", "Check connection: " + result);
        return result;
    }

    /**
     * Width is a, height is b. Portrait sources taller than 480 are scaled to height 480, so
     * 500x1000 becomes 240x480. Other oversized sources wider than 600 are scaled to width 600, so
     * 1200x900 becomes 600x450. The ratio uses integer division. Sources within both limits keep
     * their size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int w = 600;
        int h = 480;
        int a = bitmap.getWidth();
        int b = bitmap.getHeight();
        if (a > w || b > h) {
            if (a < b) {
                if (b > h) {
                    a = a * h / b;
                    b = h;
                } else {
                    b = b * w / a;
                    a = w;
                }
            } else {
                if (a > w) {
                    b = b * w / a;
                    a = w;
                } else {
                    a = a * h / b;
                    b = h;
                }
            }
        }

        Bitmap tmp = Bitmap.createScaledBitmap(bitmap, a, b, false);
        return tmp;
    }

    /**
     * Clears and saves the user session, resets chat credentials, turns notifications back on and
     * closes the chat connection. It then saves the chat cache, clears the game info and logs out
     * of Facebook.
     */
    public static void clearData() {
        UserSession.getInstance().clearTokens();
        UserSession.getInstance().clearFbInfo();
        UserSession.getInstance().clearMoboInfo();
        UserSession.getInstance().saveToPreferences();

        ChatSettings.getInstance().setSessionKey("");
        ChatSettings.getInstance().setClientId("");
        ChatSettings.getInstance().setNotifyEnabled(true);
        SmartfoxService.close();
        ChatDatabase.getInstance().persistAll();

        MoboSDK.setGameInfo("");
        FacebookLogin.logout();
    }

    /**
     * Does nothing when getScaledHeight returns -1. The button must sit in a RelativeLayout or
     * LinearLayout: a failed first cast falls back to LinearLayout params, and a second failure
     * propagates.
     */
    public static void setButtonHeight(Button button) {
        int height = getScaledHeight(buttonBaseHeight);
        if (height != -1) {
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                params.height = height;
                button.setLayoutParams(params);
            } catch (Exception ex) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.height = height;
                button.setLayoutParams(params);
            }
        }
    }

    public static void setEditTextHeight(EditText text) {
        int height = getScaledHeight(editTextBaseHeight);
        if (height != -1) {
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
                params.height = height;
                text.setLayoutParams(params);
            } catch (Exception ex) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                params.height = height;
                text.setLayoutParams(params);
            }
        }
    }

    public static void setGroupHeight(ViewGroup text) {
        int height = getScaledHeight(buttonBaseHeight);
        if (height != -1) {
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
                params.height = height;
                text.setLayoutParams(params);
            } catch (Exception ex) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                params.height = height;
                text.setLayoutParams(params);
            }
        }
    }


    /**
     * Uses the shorter screen side and returns -1 when it is at least baseScreenHeight, meaning
     * the layout height is left alone. Otherwise it returns the dp size in pixels times shorter
     * side over 720. Example: shorter side 480, density 1.5, base 50 gives 75 px, then 480*75/720
     * = 50.
     */
    public static int getScaledHeight(int base) {


        int screenHeight = 0;
        int screenWidth = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        if (screenHeight < screenWidth) {
            screenWidth = screenHeight;
        } else {
            screenHeight = screenWidth;
        }
        if (screenHeight >= baseScreenHeight) {
            return -1;
        }
        int newHeight = 0;

        newHeight = (int) (screenHeight * ((int) AppUtils.dpToPx(base)))
                / baseScreenHeight;
        return newHeight;
    }

    public static boolean isValidString(String inputString) {
        if (inputString != null && !"".equals(inputString)) {
            return true;
        }
        return false;
    }


    private static float dpToPx(int dp) {
        float scale = MoboSDK.getInstance().getActivity().getResources().getDisplayMetrics().density;
        return scale * dp;
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static void setExtraInfo(String extraInfo) {
        AppUtils.extraInfo = extraInfo;
    }

    public static void setLogSdkUrl(String url) {
        SdkLogger.getInstance().setDomainURL(url);
    }

    /**
     * The device clock in seconds, the unit of the server time that MoboApi's offset compares.
     */
    public static long getClientTime(Activity activity) {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Finishes the game activity; its onDestroy shuts the SDK down and ends the process.
     */
    public static void exitGame() {
        MoboSDK.getInstance().getActivity().finish();
    }

    /**
     * Null or empty passwords are invalid. With no country pattern, the length must be 6 to 25
     * inclusive. Otherwise the whole password must match the pattern.
     */
    public static boolean isValidPassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            String patternPassword = CountryInfoHolder.getInstance().getPregPassword();
            if (TextUtils.isEmpty(patternPassword)) {
                return password.length() >= 6 && password.length() <= 25;
            } else {
                Pattern pattern = Pattern.compile(patternPassword);
                return pattern.matcher(password).matches();
            }
        }
        return false;
    }

    /**
     * Opens a blocking HTTP connection, so it must not run on the main thread, where Android
     * throws NetworkOnMainThreadException. Every call overwrites the same cache file, which holds
     * JPEG bytes at quality 70. The 150 KB loop is the same as in scaleAndCompressFile. Returns
     * null for I/O errors and for responses that do not decode as an image.
     */
    public static File downloadBitmapToFile(String url) {

        Bitmap bitmap = null;
        try {
            URL src = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) src
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                throw new IOException("Response is not a decodable image");
            }

            File file = new File(MoboSDK.getInstance().getActivity().getCacheDir(),
                    "facebook_temp.png");
            file.createNewFile();
            int counter = 0;
            do {
                //write the bytes in file
                counter++;
                if (counter > 5) {
                    break;
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bo);
                byte[] bb = bo.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bb);
                fos.flush();
                fos.close();
            } while (file.length() > (150 * 1024));

            return file;
        } catch (IOException e) {
            SdkLogger.getInstance().error("MEUtil", "getBitmapFromURL Error: " + e.getMessage());
        }
        return null;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Waits 250 ms before showing, so work that calls hideWatingDialog within that time never
     * shows a dialog. The Handler binds to the calling thread's Looper.
     */
    public static void showWaitingDialog() {
        waitingDialogShowing = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waitingDialogShowing) {
                    AppUtils.displayWaitingDialog();
                }
            }
        }, 250);
    }

    /**
     * Builds the dialog once, with the activity current at that moment, and afterwards only
     * restarts the spin animation and shows it if hidden.
     */
    private static void displayWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new Dialog(MoboSDK.getInstance().getActivity(),
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            waitingDialog
                    .setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_waiting"));
            waitingDialog.setCancelable(true);
            waitingImage = (ImageView) waitingDialog.findViewById(ResourceHelper.getIdId("image_tab_1"));
            waitingAnimation = AnimationUtils.loadAnimation(MoboSDK.getInstance().getActivity(), ResourceHelper.getAnimId("sdk_mobo_rotate_circle"));
        }
        if (!waitingDialog.isShowing()) {
            waitingImage.startAnimation(waitingAnimation);
            waitingDialog.show();
        }
    }

    /**
     * Can be called before any dialog was built; it still clears the pending flag so a delayed
     * display does not happen.
     */
    public static void hideWatingDialog() {
        try {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            waitingDialogShowing = false;
        } catch (Exception e) {
            SdkLogger.getInstance().error("MEUtil", "hideWaitingDialog Error: " + e.getMessage());
        }
    }

    /**
     * v must be a ViewGroup. Direct children only get the font and height changes with no spans.
     * Nested groups are passed to applyFontStyle, which also wraps their text in NORMAL style
     * spans.
     */
    public static void applyFontToViews(View v) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(
                    MoboSDK.getInstance().getActivity().getAssets(),
                    fontPath);
        }
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            v = vg.getChildAt(i);
            if (v instanceof Button) {
                Button button = ((Button) v);
                setButtonHeight(button);
                button.setTypeface(typeface);
            } else if (v instanceof EditText) {
                EditText editText = ((EditText) v);
                setEditTextHeight(editText);
                editText.setTypeface(typeface);
            } else if (v instanceof TextView) {
                TextView textView = (TextView) v;
                String tagNotSet = (String) v.getTag();
                if (!"1".equals(tagNotSet)) {
                    textView.setTypeface(typeface);
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup vg1 = (ViewGroup) v;
                String tagNotSet = (String) v.getTag();
                if ("1".equals(tagNotSet)) {
                    setGroupHeight(vg1);
                }
                for (int j = 0; j < vg1.getChildCount(); j++) {
                    applyFontStyle(vg1.getChildAt(j), Typeface.NORMAL);
                }
            }
        }
    }

    private static long lastClickTime = 0;

    /**
     * lastClickTime is updated on every call, including rejected ones, so taps every 400 ms keep
     * returning true until a 500 ms pause.
     */
    public static boolean isDoubleClick() {
        // Prevent double click
        boolean result;
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            result = true;
        } else {
            result = false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return result;


    }


    /**
     * With needAuthorize set, it sends the access token, using "" for null. Response code "500010"
     * with a non-empty device list leads to the account selection (arg1 1). Any other reply or a
     * failure leads to arg1 2. Without the flag, it logs out on the server from the UI thread and
     * always posts arg1 2. Every path ends in mHandler, which clears local data.
     */
    public static void checkAuthorizeDevice() {
        if (needAuthorize) {
            needAuthorize = false;
            String token = UserSession.getInstance().getAccessToken();
            if (token == null) {
                token = "";
            }
            MoboApi.getInstance().authorizeDevice(token, new ResultListener<String>() {

                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(String data) {
                    Message msg = new Message();
                    // This is the SDK library's Message parsed from the JSON reply, not the
                    // android.os.Message above.
                    vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.fromJson(data, vn.lanbevan.sdk.lib.Message.class);
                    List<ModelAuthorizeDevice> lst = null;
                    if (message != null && "500010".equals(message.getCode())) {
                        if (message.getData() != null) {
                            lst = (List<ModelAuthorizeDevice>) message.getDataObject(new TypeToken<List<ModelAuthorizeDevice>>() {
                            }.getType());
                        }
                    }
                    if (lst != null && lst.size() > 0) {
                        msg.arg1 = 1;
                        msg.obj = lst;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.arg1 = 2;
                        mHandler.sendMessage(msg);
                    }

                }

                @Override
                public void onFail(String data) {
                    SdkLogger.getInstance().error("MEUtil", "Authorize device onFail: " + data);
                    Message msg = new Message();
                    msg.arg1 = 2;
                    mHandler.sendMessage(msg);
                }
            });
        } else {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MoboApi.getInstance().logout(UserSession.getInstance().getAccessToken(), new ResultListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            Message msg = new Message();
                            msg.arg1 = 2;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onFail(String data) {
                            Message msg = new Message();
                            msg.arg1 = 2;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            });

        }

    }
}
