/*
 * Central singleton that drives the SDK's on-screen UI from the activity held by MoboSDK: it puts
 * one LayerBase at a time into a shared MainDialog, builds standalone popup dialogs, and sends
 * show, hide and record commands to METouchService through one reused Intent. Device authorization
 * runs on a network callback and hands its outcome to a static Handler as an arg1 code, which then
 * writes UserSession or opens a layer. Chat screens are cached in fields: each is created on its
 * first show, refreshed on later shows, and dropped by resetChatViews when changeLanguage runs.
 * The first getInstance call needs MoboSDK to hold an activity, since the constructor builds
 * MainDialog from it. Static flags such as hideRequested, mebtnVisible and
 * METouchService.touchState carry the floating button state between calls.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.adapter.ChatListener;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonData;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonsAdapter;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatAddFriendLayer;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatAdminWebView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatBroadcaster;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatContactView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatFriendView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatGroupView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatHandlerC;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatAdminMobo;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatSettingGroupMenu;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSettingGroupMembers;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.LayerBase;
import vn.lanbevan.mobo.view.LayerInputPhone;
import vn.lanbevan.mobo.view.LayerState;
import vn.lanbevan.mobo.view.METouchService;
import vn.lanbevan.mobo.view.WelcomeLayer;
import vn.lanbevan.mobo.view.uis.MainDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The single shared instance lives in the static instance field and is created on the first
 * getInstance call; the static Handler and the phone-input branch of doAuthorize read that field
 * directly, so they rely on getInstance having run before them.
 */
public class AppGuiManager {
    private static AppGuiManager instance;

    /**
     * Receives emoticon picks and the delete-icon press from the emoticon panel; while it is null,
     * those clicks do nothing.
     */
    private ChatListener chatListener;

    /**
     * The one dialog every layer is shown in. resetMainDialog dismisses it and replaces it, and
     * showLayer, hideDialog, resizeLayer and the emoticon view lookups all act on whichever
     * instance is current at call time.
     */
    private MainDialog mainDialog;

    /**
     * Last layer passed to showLayer while not blocked. It is kept after the dialog is hidden so
     * showCurrentDialog can reopen it, and it supplies the window token for hideKeyboard and the
     * target of the emoticon view shifts.
     */
    private LayerBase currentLayer;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that loads
     * this class; the authorize callback posts here so session writes and layer changes run on
     * that thread. arg1 picks the branch: 1 for a non-empty device account list in obj, 2 for
     * phone input, 3 for welcome; any other value is ignored.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The activity is read when the message is handled, not when it is sent, so layers are
            // built on whatever activity MoboSDK holds at that moment.
            Activity mActivity = MoboSDK.getInstance().getActivity();
            switch (msg.arg1) {
                case 1:
                    // Only the first entry of the list is used; doAuthorize picks code 1 only when
                    // the list has at least one element, so get(0) has an entry.
                    List<ModelAuthorizeDevice> modelDevices = (List<ModelAuthorizeDevice>) msg.obj;
                    UserSession.getInstance().setPhoneNumber(modelDevices.get(0).getPhone());
                    UserSession.getInstance().setUserId(modelDevices.get(0).getMoboId());
                    UserSession.getInstance().setAccessToken(modelDevices.get(0).getAccessToken());
                    UserSession.getInstance().setFullname(modelDevices.get(0).getFullName());
                    UserSession.getInstance().setActive(modelDevices.get(0).isActive());
                    // Saved after all five fields are set, so the stored session describes the
                    // first account as a whole.
                    UserSession.getInstance().saveToPreferences();
                    // Built with the application context here, while case 3 passes the activity
                    // itself.
                    getInstance().onMainScreenEvent(new WelcomeLayer(mActivity.getApplicationContext()));
                    break;
                case 2:
                    /** Show Input Phone Layer **/
                    instance.showLayer(new LayerInputPhone(mActivity));
                    break;
                case 3:
                    getInstance().onMainScreenEvent(new WelcomeLayer(mActivity));
                    break;
            }
        }
    };

    /**
     * Created once by showGetHttpFail and reused, so repeated network failures show at most this
     * one dialog instead of stacking copies.
     */
    private Dialog httpFailDialog;
    /**
     * Set by showMebtn and never cleared in this class; once true, every later showLayer call
     * hides the floating button before showing its layer.
     */
    private static boolean hideRequested = false;

    public static boolean mebtnFlag = false;

    /**
     * Tracks the floating button: false after hideMebtn or hideMebtnOnPause, true after showMebtn
     * even when no command reached the service.
     */
    public static boolean mebtnVisible = true;

    /**
     * The dialog is bound to the activity current at creation; resetMainDialog is the way to
     * rebind it to a later activity.
     */
    private AppGuiManager() {
        mainDialog = new MainDialog(MoboSDK.getInstance().getActivity());
    }

    /**
     * Scales by display density and truncates toward zero; e.g. 12 dp at density 1.33 gives 15.96,
     * returned as 15, and 162 dp at density 1.5 gives 243.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        int px = (int) (dp * r.getDisplayMetrics().density);
        return px;
    }

    /**
     * Stores the code under mobo_language, the key that getLanguageCode and initLanguageIfNeeded
     * read back.
     */
    private void saveLanguage(int code) {
        PreferenceStore.putInt("mobo_language", code);
    }

    /**
     * Builds the shared METouchService intent on first use only. Because putExtras merges into the
     * existing extras, each command overwrites the mebtn key, and a number value set by showMebtn
     * stays attached to later commands.
     */
    public static void ensureTouchIntent() {
        if (mIntent == null) {
            mIntent = new Intent(MoboSDK.getInstance()
                    .getActivity(), METouchService.class);
        }
    }

    public static AppGuiManager getInstance() {
        if (instance == null) {
            instance = new AppGuiManager();
        }

        return instance;
    }

    /**
     * Holds the last dialog built by ShowActionDiaLog, showChatErrorMenu, showDialogOk or
     * ShowForceActionDiaLog; each call replaces the reference without dismissing the previous
     * dialog.
     */
    public static Dialog dialog;

    /**
     * Shows a cancelable, full-screen, translucent two-button dialog and returns it. The listeners
     * are attached as given, so closing the dialog after a press is up to onClick1 and onClick2.
     */
    public Dialog ShowActionDiaLog(String strMainTitle, String strMessage, String strItem1, String strItem2, View.OnClickListener onClick1, View.OnClickListener onClick2) {

        Activity activity = MoboSDK.getInstance().getActivity();

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The layout and view ids are resolved by name through ResourceHelper; if the layout lacks
        // a view with one of these id names, findViewById returns null and the matching setText
        // call below throws.
        dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_action"));
        dialog.setCancelable(true);

        //Get View Resources
        TextView tvMoboDialogTitle = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvMoboDialogTitle"));
        TextView tvDialogMessage = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvDialogMessage"));
        TextView btnMoboDialog1 = (TextView) dialog.findViewById(ResourceHelper.getIdId("btnMoboDialog1"));
        TextView btnMoboDialog2 = (TextView) dialog.findViewById(ResourceHelper.getIdId("btnMoboDialog2"));

        //Assign  data
        tvMoboDialogTitle.setText(strMainTitle);
        tvDialogMessage.setText(strMessage);
        btnMoboDialog1.setText(strItem1);
        btnMoboDialog2.setText(strItem2);

        btnMoboDialog1.setOnClickListener(onClick1);
        btnMoboDialog2.setOnClickListener(onClick2);

        //Show Dialog
        dialog.show();
        return dialog;
    }

    /**
     * Three-choice menu for a chat item. Only click listeners are set, so the text of each option
     * comes from the layout; the dialog is returned so the listeners' owner can dismiss it.
     */
    public Dialog showChatErrorMenu(View.OnClickListener onClickRetry, View.OnClickListener onClickDelete, View.OnClickListener onClickDestroy) {
        Activity activity = MoboSDK.getInstance().getActivity();

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_chat_error_menu"));
        dialog.setCancelable(true);

        //Get View Resources
        TextView tvRetry = (TextView) dialog.findViewById(ResourceHelper.getIdId("sdk_mobo_dialog_chat_error_tv_retry"));
        TextView tvDelete = (TextView) dialog.findViewById(ResourceHelper.getIdId("sdk_mobo_dialog_chat_error_tv_delete"));
        TextView tvDestroy = (TextView) dialog.findViewById(ResourceHelper.getIdId("sdk_mobo_dialog_chat_error_tv_destroy"));

        //Assign  data
        tvRetry.setOnClickListener(onClickRetry);
        tvDelete.setOnClickListener(onClickDelete);
        tvDestroy.setOnClickListener(onClickDestroy);

        //Show Dialog
        dialog.show();
        return dialog;
    }

    /**
     * Uses the same layout as createOkDialog and showOKDialog, but the button runs the caller's
     * listener instead of cancelling. The dialog is shown at once and is kept only in the static
     * dialog field.
     */
    public void showDialogOk(String strMessage, String strMainTitle, String strItem1, View.OnClickListener onClick1) {

        Activity activity = MoboSDK.getInstance().getActivity();

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_ok"));
        dialog.setCancelable(true);

        //Get View Resources
        TextView tvMoboDialogTitle = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvMoboDialogTitle"));
        TextView tvDialogMessage = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvDialogMessage"));
        // In this layout the button is found under the well_come_text_header id, the same id
        // createOkDialog and showOKDialog use.
        TextView btnMoboDialog1 = (TextView) dialog.findViewById(ResourceHelper.getIdId("well_come_text_header"));

        //Assign  data
        tvMoboDialogTitle.setText(strMainTitle);
        tvDialogMessage.setText(strMessage);
        btnMoboDialog1.setText(strItem1);
        btnMoboDialog1.setOnClickListener(onClick1);

        //Show Dialog
        dialog.show();
    }

    /**
     * Non-cancelable single-button dialog: the back key and touches outside do not close it, so it
     * stays until onClick dismisses it.
     */
    public Dialog ShowForceActionDiaLog(String strMainTitle, String strMessage, String strItem1, View.OnClickListener onClick) {

        Activity activity = MoboSDK.getInstance().getActivity();

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_action_force_update"));
        dialog.setCancelable(false);
        //Get View Resources
        TextView tvMoboDialogTitleForeUpdate = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvMoboDialogTitleForeUpdate"));
        TextView tvDialogMessageForceUpdate = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvDialogMessageForceUpdate"));
        TextView btnMoboDialog1ForceUpdate = (TextView) dialog.findViewById(ResourceHelper.getIdId("btnMoboDialog1ForceUpdate"));

        //Assign  data
        tvMoboDialogTitleForeUpdate.setText(strMainTitle);
        tvDialogMessageForceUpdate.setText(strMessage);
        btnMoboDialog1ForceUpdate.setText(strItem1);

        btnMoboDialog1ForceUpdate.setOnClickListener(onClick);

        //Show Dialog
        dialog.show();
        return dialog;
    }

    /**
     * Replaces any earlier listener; the emoticon click handlers read this field at click time, so
     * a new listener takes effect without rebuilding the panel.
     */
    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void onMainScreenEvent(WelcomeLayer mLayer) {
    }

    /**
     * Hides the keyboard first, while currentLayer still points at the outgoing layer. When
     * AppUtils.layerBlocked is set, nothing else happens: currentLayer and the dialog stay
     * unchanged.
     */
    public void showLayer(LayerBase layer) {
        hideKeyboard();
        if (!AppUtils.layerBlocked) {
            // Once showMebtn has run, every layer shown afterwards hides the floating button
            // first.
            if (hideRequested) {
                hideMebtn();
            }
            currentLayer = layer;
            mainDialog.setLayer(layer);
            mainDialog.show();
        }
    }

    /**
     * Checks connectivity first. With no connection it shows a retry dialog whose result, whatever
     * the action or id, calls authorize again with the same flag. The online path always passes
     * isFromWelcome as false, so an empty result leads to phone input.
     */
    public void authorize(final boolean isAuthorized) {
        if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
            doAuthorize(isAuthorized, false);
        } else {
            Activity activity = MoboSDK.getInstance().getActivity();
            String title = activity.getResources().getString(ResourceHelper.getStringId("common_title_report"));
            String button = activity.getResources().getString(ResourceHelper.getStringId("error_dialog_button_try_again"));
            String message = activity.getResources().getString(ResourceHelper.getStringId("error_dialog_network_fail"));
            MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, message, button, new MessageDialog.DialogListener() {
                @Override
                public void onDialogResult(MessageDialog dialog, int action, int id) {
                    authorize(isAuthorized);
                }
            });
            dialog.show();
        }
    }

    /**
     * With isAuthorized true, asks the server for accounts tied to this device; a null access
     * token is sent as "". isFromWelcome decides the fallback: code 3 (welcome) instead of code 2
     * (phone input). With false, goes straight to phone input.
     */
    public void doAuthorize(final boolean isAuthorized, final boolean isFromWelcome) {
        // Used only by the unauthorized branch; the callback path reads the activity again inside
        // the Handler.
        final Activity mActivity = MoboSDK.getInstance().getActivity();
        if (isAuthorized) {
            String accessToken = UserSession.getInstance().getAccessToken();
            if (accessToken == null) {
                accessToken = "";
            }
            // The result arrives through the listener; onSuccess picks the branch and posts it to
            // mHandler rather than changing the UI inline.
            MoboApi.getInstance().authorizeDevice(accessToken, new ResultListener<String>() {

                @Override
                public void onFail(String s) {
                    SdkLogger
                            .getInstance()
                            .error("GuiManager", "Authorize device onFail: " + s);
                    // A failed request only logs and hides the floating button; no layer is shown
                    // and no Handler message is sent.
                    hideMebtn();
                }

                @Override
                public void onSuccess(String strJson) {
                    vn.lanbevan.sdk.lib.Message msg =
                            vn.lanbevan.sdk.lib.Message.fromJson(strJson,
                                    vn.lanbevan.sdk.lib.Message.class);
                    List<ModelAuthorizeDevice> listLogin =
                            null;

                    // Only response code 500010 with data counts as a device account list; any
                    // other code, a null parse result or null data leaves listLogin null and falls
                    // through to code 2 or 3.
                    if (msg != null && "500010".equals(msg.getCode()) &&
                            msg.getData() != null) {
                        listLogin = (List<ModelAuthorizeDevice>) msg.getDataObject(new TypeToken<List<ModelAuthorizeDevice>>() {
                        }.getType());
                    }

                    // A new Message for each result: arg1 carries the branch and obj the list.
                    // E.g. one account found gives arg1 1 with the list in obj; none found with
                    // isFromWelcome true gives arg1 3 and no obj.
                    Message mMessage = new Message();
                    if (listLogin != null && listLogin.size() > 0) {
                        mMessage.arg1 = 1;
                        mMessage.obj = listLogin;
                        mHandler.sendMessage(mMessage);

                    } else {
                        if (isFromWelcome) {
                            mMessage.arg1 = 3;
                        } else {
                            mMessage.arg1 = 2;
                        }
                        mHandler.sendMessage(mMessage);
                    }

                }
            });
        } else {
            // Without authorization no request is made; the layer is shown through the static
            // instance field, as the Handler does.
            instance.showLayer(new LayerInputPhone(mActivity));
        }
    }

    /**
     * Stops METouchService with a new intent instead of the shared mIntent, then dismisses the
     * dialog. mainDialog is kept, so a later showLayer shows the same dialog again.
     */
    public void destroyDialog() {
        if (mainDialog != null) {
            Intent mStopService = new Intent(MoboSDK.getInstance().getActivity(), METouchService.class);
            MoboSDK.getInstance().getActivity().stopService(mStopService);
            mainDialog.dismiss();
        }
    }

    /**
     * Static cache for the tabbed popup, created with the second argument 1; resetChatViews clears
     * it, so the next showLoadingView builds a new one.
     */
    public static ChatPopupView menuPopupView;
    /**
     * -1 loads the friend data of the Me menu's tabbed popup and leaves the current layer alone. Any
     * other tab shows the popup on that tab.
     */
    public void showLoadingView(int tab ) {
        if (menuPopupView == null) {
            menuPopupView = new ChatPopupView(MoboSDK.getInstance().getActivity(), 1);
        }
        // Resized on every call, including the -1 path that does not show it.
        menuPopupView.resizeLayout();
        if (tab == -1) {
            menuPopupView.loadFriendData();
        } else {
            showLayer(menuPopupView);
            // The tab is selected after showLayer, so when showLayer is blocked the tab still
            // changes on the popup that is not shown.
            menuPopupView.selectTab(tab);
        }
    }

    /**
     * Cached chat layers, one per show method below; e.g. chatBubbleView pairs with showChatBubble
     * and holds a ChatAdminWebView. Go by the declared type of each field.
     */
    private ChatAdminWebView chatBubbleView;

    private LayerMenuChatComposeMessage chatHeaderView;

    private ChatContactView chatMediaView;

    private ChatBroadcaster chatFooterView;

    private LayerMenuChatAdminMobo chatMenuView;

    private ChatHandlerC chatSettingsView;

    private ChatGroupView chatStickerView;

    /**
     * Unlike the fields above, this and the next ones are package-private; showChatView builds
     * this one with the loadingCode of the first call.
     */
    ChatFriendView chatRecordView;

    LayerMenuChatSetting chatStatusView;

    ChatSettingGroupMenu chatImageView;

    ChatAddFriendLayer chatTextView;
    LayerMenuChatSettingGroupMembers chatEmoticonView;

    /**
     * loadingCode is used only when the view is first built; later calls run refresh and ignore it
     * until resetChatViews clears the cache.
     */
    public void showChatView(int loadingCode ) {
        if (chatRecordView == null) {
            chatRecordView = new ChatFriendView(MoboSDK.getInstance().getActivity(), loadingCode);
        } else {
            chatRecordView.refresh();
        }

        showLayer(chatRecordView);
    }

    /**
     * Id 0 selects Vietnamese and 1 English, each set in three places: the lang request parameter,
     * RequestInfo and the base context's resource locale. Any other id changes none of them but is
     * still saved, and the payment callback and chat view reset run for every id.
     */
    public void changeLanguage(int id) {
        // The Bundle is edited and then written back with setParams at the end, so the lang change
        // applies whether getParams returns a copy or the live bundle.
        Bundle parameters = MoboApi.getInstance().getParams();
        if (id == 0) {
            parameters.putString("lang", "vi");
            RequestInfo.getInstance().setLanguage("vi");
            Configuration config = new Configuration();
            config.locale = new Locale("vi");
            // updateConfiguration changes how resources resolve from now on, but views built
            // earlier keep their text; resetChatViews at the end drops the cached chat layers so
            // they are built again with the new locale.
            MoboSDK.getInstance().getActivity().getBaseContext().getResources()
                    .updateConfiguration(
                            config,
                            MoboSDK.getInstance().getActivity().getBaseContext().getResources()
                                    .getDisplayMetrics());

        } else if (id == 1) {
            parameters.putString("lang", "en");
            RequestInfo.getInstance().setLanguage("en");
            Configuration config = new Configuration();
            config.locale = new Locale("en");
            MoboSDK.getInstance().getActivity().getBaseContext().getResources()
                    .updateConfiguration(
                            config,
                            MoboSDK.getInstance().getActivity().getBaseContext().getResources()
                                    .getDisplayMetrics());
        }
        saveLanguage(id);
        MoboApi.getInstance().setParams(parameters);
        String accessToken = UserSession.getInstance().getAccessToken();
        String userId = UserSession.getInstance().getUserId();
        // Reissued with the current session's token and user id after the language parameters are
        // saved.
        MoboSDK.getInstance().setJsonForPaymentCallback(accessToken, userId);

        resetChatViews();
    }

    public void saveCountry(String countryName) {
        PreferenceStore.writeString("country", countryName);
    }

    /**
     * Shows the floating button, which also sets hideRequested, before posting the hide to the UI
     * thread. hide keeps the dialog and its layer, so showCurrentDialog can bring them back.
     */
    public void hideDialog() {
        showMebtn();
        if (mainDialog != null) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mainDialog.hide();
                }
            });
        }
    }

    /**
     * Builds the dialog but does not show it; the button cancels it, and the caller decides when
     * to show it. showGetHttpFail keeps the result for reuse.
     */
    public Dialog createOkDialog(String message, String title, String btnOk) {
        Activity activity = MoboSDK.getInstance().getActivity();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_ok"));
        dialog.setCancelable(true);

        //Get View Resources
        TextView tvMoboDialogTitle = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvMoboDialogTitle"));
        TextView tvDialogMessage = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvDialogMessage"));
        TextView btnMoboDialog1 = (TextView) dialog.findViewById(ResourceHelper.getIdId("well_come_text_header"));

        //Assign  data
        tvMoboDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        btnMoboDialog1.setText(btnOk);
        btnMoboDialog1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * Passes the four values unchanged to the current mainDialog.
     */
    public void resizeLayer(float xRatio, float yRatio, float xShift, float yShift) {
        mainDialog.resizeWithRatio(xRatio, yRatio, xShift, yShift);
    }

    /**
     * Reopens the last shown layer. Exceptions from showLayer are logged and dropped, and nothing
     * happens when no layer has been shown yet.
     */
    public void showCurrentDialog() {
        if (currentLayer != null) {
            try {
                showLayer(currentLayer);
            } catch (Exception e) {
                SdkLogger.getInstance().error("GuiManager", "showCurrentDialog Error: " + e.getMessage());
            }
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread, so it can be called from network callbacks. The
     * first call builds and shows the dialog; later calls show it again only when it is not
     * already showing, so a burst of failures yields one dialog.
     */
    public void showGetHttpFail() {
        MoboSDK.getInstance().getActivity()
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (httpFailDialog == null) {

                            // The strings are read once, when the dialog is first built, so a
                            // later changeLanguage does not change this dialog's text.
                            Resources resources = MoboSDK
                                    .getInstance().getActivity()
                                    .getResources();
                            String title =
                                    resources
                                            .getString(ResourceHelper
                                                    .getStringId("common_title_report"));
                            String btnOk =
                                    resources
                                            .getString(ResourceHelper
                                                    .getStringId("common_title_ok"));
                            String message = resources
                                    .getString(ResourceHelper
                                            .getStringId("error_dialog_network_fail"));
                            httpFailDialog =
                                    createOkDialog(message, title,
                                            btnOk);
                            httpFailDialog.show();
                        } else if (!httpFailDialog.isShowing()) {
                            httpFailDialog.show();
                        }
                    }
                });
    }

    /**
     * Like createOkDialog, but it shows the dialog at once and returns nothing; the local dialog
     * is not stored in the static dialog field.
     */
    public void showOKDialog(String strMessage, String strTitle, String button) {
        Activity activity = MoboSDK.getInstance().getActivity();
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_ok"));
        dialog.setCancelable(true);

        //Get View Resources
        TextView tvMoboDialogTitle = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvMoboDialogTitle"));
        TextView tvDialogMessage = (TextView) dialog.findViewById(ResourceHelper.getIdId("tvDialogMessage"));
        TextView btnMoboDialog1 = (TextView) dialog.findViewById(ResourceHelper.getIdId("well_come_text_header"));

        //Assign  data
        tvMoboDialogTitle.setText(strTitle);
        tvDialogMessage.setText(strMessage);
        btnMoboDialog1.setText(button);
        btnMoboDialog1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        //Show Dialog
        dialog.show();
    }

    public LayerBase getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Same hide as hideDialog but leaves the floating button alone.
     */
    public void hideMainDialog() {
        if (mainDialog != null) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mainDialog.hide();

                }
            });
        }
    }

    /**
     * Uses the current layer's window token; with no layer yet nothing is done. Because showLayer
     * calls this before replacing currentLayer, it targets the outgoing layer.
     */
    public void hideKeyboard() {
        if (getInstance().getCurrentLayer() != null) {
            InputMethodManager imm = (InputMethodManager) MoboSDK.getInstance().getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getInstance().getCurrentLayer().getWindowToken(), 0);
        }
    }

    /**
     * Each show method below follows one pattern: build the layer on the first call, otherwise
     * call its own refresh method (reset, reloadData, reload and so on), then pass it to
     * showLayer. The refresh runs even when showLayer is blocked.
     */
    public void showChatHeader() {
        if (chatHeaderView == null) {
            chatHeaderView = new LayerMenuChatComposeMessage(MoboSDK.getInstance().getActivity());
        } else {
            chatHeaderView.reset();
        }

        showLayer(chatHeaderView);
    }

    public void showChatFooter() {
        if (chatFooterView == null) {
            chatFooterView = new ChatBroadcaster(
                    MoboSDK.getInstance().getActivity());
        } else {
            chatFooterView.reloadData();
        }

        showLayer(chatFooterView);
    }

    public void showChatMenu() {
        if (chatMenuView == null) {
            chatMenuView = new LayerMenuChatAdminMobo(MoboSDK.getInstance().getActivity());
        } else {
            chatMenuView.reloadMessages();
        }
        showLayer(chatMenuView);
    }

    public void showChatSettings() {
        if (chatSettingsView == null) {
            chatSettingsView = new ChatHandlerC(MoboSDK.getInstance().getActivity());
        } else {
            chatSettingsView.reload();
        }
        showLayer(chatSettingsView);
    }

    public void showChatStatus() {
        if (chatStatusView == null) {
            chatStatusView = new LayerMenuChatSetting(MoboSDK.getInstance().getActivity());
        } else {
            chatStatusView.refreshOnShow();
        }
        showLayer(chatStatusView);
    }

    public void showChatImage() {
        if (chatImageView == null) {
            chatImageView = new ChatSettingGroupMenu(MoboSDK.getInstance().getActivity());
        } else {
            chatImageView.reloadData();
        }
        showLayer(chatImageView);
    }

    public void showChatText() {
        if (chatTextView == null) {
            chatTextView = new ChatAddFriendLayer(MoboSDK.getInstance().getActivity());
        } else {
            chatTextView.resetLayer();
        }
        showLayer(chatTextView);
    }

    public void showChatBubble() {
        if (chatBubbleView == null) {
            chatBubbleView = new ChatAdminWebView(MoboSDK.getInstance().getActivity());
        } else {
            chatBubbleView.reload();
        }
        showLayer(chatBubbleView);
    }

    public void showChatMedia() {
        if (chatMediaView == null) {
            chatMediaView = new ChatContactView(MoboSDK.getInstance().getActivity());
        } else {
            chatMediaView.reloadData();
        }
        showLayer(chatMediaView);
    }

    public void showChatSticker() {
        if (chatStickerView == null) {
            chatStickerView = new ChatGroupView(MoboSDK.getInstance().getActivity());
        } else {
            chatStickerView.refresh();
        }
        showLayer(chatStickerView);
    }

    public void showChatEmoticon() {
        if (chatEmoticonView == null) {
            chatEmoticonView = new LayerMenuChatSettingGroupMembers(MoboSDK.getInstance().getActivity());
        } else {
            chatEmoticonView.reloadMembers();
        }
        showLayer(chatEmoticonView);
    }

    /**
     * Emoticon panel state, all set by initEmoticons; showEmoticons uses emoticonLayout and
     * mActivity directly, so initEmoticons must run before it.
     */
    EmoticonsAdapter emoticonsAdapter;
    List<Integer> emoticonIndexes;
    LinearLayout indicatorLayout;
    LinearLayout emoticonLayout;
    Activity mActivity;

    public MainDialog getMainDialog() {
        return mainDialog;
    }

    /**
     * True only when neither LayerBase.showLayerFlag nor AppUtils.layerBlocked is set; showLayer
     * itself checks only layerBlocked.
     */
    public boolean canShowLayer() {
        return !LayerBase.showLayerFlag
                && !AppUtils.layerBlocked;
    }

    /**
     * Reads the clicked view's tag as an Integer position. That position indexes both
     * EmoticonData.emoticons, for the text, and emoticonIndexes, for the resource id, so the two
     * lists must line up.
     */
    View.OnClickListener emoticonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (chatListener != null) {
                String value = EmoticonData.emoticons[position];
                chatListener.onResult(value, emoticonIndexes.get(position));
            }
        }
    };


    /**
     * Looks up the panel views inside the current mainDialog, so it must run after a layer
     * containing them is set on the dialog, and again after resetMainDialog. It builds the pager
     * adapter, one indicator dot per page with the first one marked, a page listener that moves
     * the mark, and the delete icon handler.
     */
    public void initEmoticons() {
        mActivity = MoboSDK.getInstance().getActivity();
        emoticonLayout = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("emoticon_layout"));
        emoticonPager = (ViewPager) mainDialog.findViewById(ResourceHelper.getIdId("chat_footer_viewpager_emotion"));
        emoticonIndexes = EmoticonData.emoticonResourceIds();
        emoticonsAdapter = new EmoticonsAdapter(mActivity, emoticonIndexes, emoticonPager, emoticonClickListener);
        emoticonPager.setAdapter(emoticonsAdapter);
        indicatorLayout = (LinearLayout) mainDialog.findViewById(ResourceHelper.getIdId("chat_footer_layout_indicator"));
        // Cleared first so repeated calls do not add a second row of dots.
        indicatorLayout.removeAllViews();
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(dpToPx(mActivity, 12), dpToPx(mActivity, 12));
        // The margins are raw pixels, unlike the 12 dp size; on a density 2 screen each dot is 24
        // px wide with a 5 px gap on each side.
        pagerParams.setMargins(5, 0, 5, 0);
        for (int i = 0; i < emoticonsAdapter.getCount(); i++) {
            View view = new View(mActivity);
            view.setLayoutParams(pagerParams);
            view.setBackgroundResource(i == 0 ? ResourceHelper.getDrawableId("sdk_mobo_ico_chat_slider_down")
                    : ResourceHelper.getDrawableId("sdk_mobo_ico_chat_slider_up"));
            indicatorLayout.addView(view);
        }
        // Replaces any listener set by an earlier call. Only onPageSelected does work: it marks
        // the selected dot and unmarks every other. E.g. selecting page index 2 of 4 gives up, up,
        // down, up.
        emoticonPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    indicatorLayout.getChildAt(i).setBackgroundResource(
                            index == i ? ResourceHelper.getDrawableId("sdk_mobo_ico_chat_slider_down")
                                    : ResourceHelper.getDrawableId("sdk_mobo_ico_chat_slider_up"));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The delete icon calls onClose on the listener, not onResult.
        mainDialog.findViewById(ResourceHelper.getIdId("chat_footer_icon_delete")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chatListener != null) {
                    chatListener.onClose();
                }
            }
        });
    }

    /**
     * Shifts the current layer up by 162 dp to make room for the panel; hideEmoticons calls
     * moveViewUp(-1) on the layer. It needs a current layer.
     */
    public void showEmoticons() {
        emoticonLayout.setVisibility(View.VISIBLE);
        getCurrentLayer().moveViewUp(dpToPx(mActivity, 162.0F));
    }

    /**
     * Also works before initEmoticons: with no panel, it only calls moveViewUp(-1) on the current
     * layer.
     */
    public void hideEmoticons() {
        if (emoticonLayout != null && emoticonLayout.getVisibility() == View.VISIBLE) {
            Animation slide =
                    AnimationUtils.loadAnimation(MoboSDK.getInstance().getActivity(), ResourceHelper
                            .getAnimId("sdk_mobo_slide_out_bottom"));
            emoticonLayout.setVisibility(View.GONE);
            emoticonLayout.startAnimation(slide);
        }

        LayerBase layer = getInstance().getCurrentLayer();
        if (layer != null) {
            // Called whether or not the panel was visible, with -1 rather than a pixel amount.
            layer.moveViewUp(-1);
        }
    }

    ViewPager emoticonPager;

    /**
     * Rebuilds the dialog on the activity MoboSDK holds now and does nothing when mainDialog is
     * null. currentLayer is kept, so showCurrentDialog can place it into the new dialog.
     */
    public void resetMainDialog() {
        if (mainDialog != null) {
            mainDialog.dismiss();
            mainDialog = new MainDialog(MoboSDK.getInstance().getActivity());
        }
    }

    /**
     * The name check only chooses which debug line is logged; the clearing below runs either way.
     * When a layer exists, its name must be non-null, or equals throws before anything is cleared.
     */
    public void resetChatViews() {
        if (getInstance().getCurrentLayer() != null
                && getInstance().getCurrentLayer().name.equals("layerGameList")) {
            Log.w("gui_debug", "Layer Game list");
        } else {
            Log.w("gui_debug", "Not Layer Game list");
        }
        // menuPopupView is static and is cleared here too. chatBubbleView and chatEmoticonView are
        // not cleared, so they keep their old instances.
        menuPopupView = null;
        chatHeaderView = null;
        chatFooterView = null;
        chatMenuView = null;
        chatSettingsView = null;
        chatRecordView = null;
        chatStatusView = null;
        chatImageView = null;
        chatTextView = null;
        chatMediaView = null;
        chatStickerView = null;
    }

    /**
     * Shared service intent, built lazily by ensureTouchIntent and reused by every command below;
     * stopTouchService also stops the service through it.
     */
    public static Intent mIntent = null;

    /**
     * Sets the static state, then sends the hideMebtn command through startService; a running
     * service receives each command as another start request. touchState 2 goes with the hide
     * commands and 1 with showMebtn.
     */
    public void hideMebtn() {
        mebtnVisible = false;
        METouchService.touchState = 2;

        Bundle bundle = new Bundle();
        bundle.putString("mebtn", "hideMebtn");
        ensureTouchIntent();
        mIntent.putExtras(bundle);
        MoboSDK.getInstance().getActivity().startService(mIntent);

    }

    /**
     * Same state changes as hideMebtn; only the mebtn value sent differs.
     */
    public void hideMebtnOnPause(){
        mebtnVisible = false;
        METouchService.touchState = 2;

        Bundle bundle = new Bundle();
        bundle.putString("mebtn", "hideMebtnonPause");
        ensureTouchIntent();
        mIntent.putExtras(bundle);
        MoboSDK.getInstance().getActivity().startService(mIntent);

    }
    /**
     * Unlike startRecord and stopRecord, this does not check for an activity first.
     */
    public void stopTouchService() {
        ensureTouchIntent();
        MoboSDK.getInstance().getActivity().stopService(mIntent);

    }

    /**
     * Does nothing without an activity; otherwise sends start_record over the shared intent and
     * leaves touchState and mebtnVisible unchanged.
     */
    public void startRecord() {
        if (MoboSDK.getInstance().getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("mebtn", "start_record");
            ensureTouchIntent();
            mIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(mIntent);
        }
    }

    /**
     * Mirrors startRecord with the stop_record value.
     */
    public void stopRecord() {
        if (MoboSDK.getInstance().getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("mebtn", "stop_record");
            ensureTouchIntent();
            mIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(mIntent);
        }
    }



    /**
     * Falls back to -1 when the stored value cannot be read as an int; otherwise returns what
     * PreferenceStore.getInt gives for mobo_language, where changeLanguage writes 0 for Vietnamese
     * and 1 for English.
     */
    public int getLanguageCode() {
        int langCode = -1;
        try {
            langCode = PreferenceStore.getInt("mobo_language");
        } catch (ClassCastException e) {
            SdkLogger.getInstance().error("GuiManager", "getLanguageCode fail!");
        }
        return langCode;
    }
    public void showMebtn() {
        hideRequested = true;
        mebtnVisible = true;
        METouchService.touchState = 1;

        // The flags above change even when no command is sent, that is, with no activity or when
        // meButtonEnabled is false.
        if (MoboSDK.getInstance().getActivity() != null && AppUtils.meButtonEnabled) {

            Bundle bundle = new Bundle();
            bundle.putString("mebtn", "showMebtn");
            // The chat count from ChatSettings travels with the show command as the number extra.
            bundle.putString("number", ChatSettings.getInstance().getNumberOfChat());
            ensureTouchIntent();
            mIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(mIntent);
        }

    }

    /**
     * Runs changeLanguage only when the stored code reads as -1. The default comes from the
     * mobosdk_lang string resource: "vi" gives 0 and any other value gives 1, e.g. "en" gives 1
     * for English. Returns true when it set the language, false when a code was already stored.
     */
    public Boolean initLanguageIfNeeded() {
        int langCode = -1;
        try {
            langCode = PreferenceStore.getInt("mobo_language");
        } catch (ClassCastException e) {
            SdkLogger.getInstance().error("GuiManager", "get language code fail!");
        }
        if (langCode == -1) {
            String lang = MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("mobosdk_lang"));
            langCode = 1;
            if ("vi".equals(lang)) {
                langCode = 0;
            }
            changeLanguage(langCode);
            return true;
        }
        return false;
    }

    /**
     * Reads the mobosdk_prefix_contry_code_on_or_off string. parseBoolean gives true only for
     * "true", ignoring case, so values such as "yes" or "1" count as off.
     */
    public boolean isPrefixCountryCodeOn() {
        boolean result = false;
        String getOnOffPrefixCC = MoboSDK.getInstance().getActivity()
                .getString(ResourceHelper.getStringId("mobosdk_prefix_contry_code_on_or_off"));
        try {
            result = Boolean.parseBoolean(getOnOffPrefixCC);
        } catch (Exception e) {
            SdkLogger.getInstance().error("GuiManager",
                    "getOnOffPrefixCountryCode Error: " + e.getMessage());
        }
        return result;
    }

}
