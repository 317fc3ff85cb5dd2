/*
 * Collects a phone number from a user signed in through Facebook and registers the pair with the
 * server through MoboApi.registerFacebook. The constructor binds the layout and fills the header
 * with the session's display name. It also fetches the Facebook profile picture, whose URL reaches
 * the static avatar view through the static mHandler. Tapping next sends the Facebook access token
 * and the typed number, and the reply comes back to the current layer's checkResponse under tag
 * 103. That reply either finishes the login or opens a dialog whose tag tells onDialogResult what
 * the buttons do. fullName, avatarView and currentDialog are static, so they hold whatever the
 * last instance or reply set.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.AccountData;
import vn.lanbevan.mobo.model.ModelFacebookAvatar;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.HTTPUtils;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerFacebookInputPhone extends LayerBase implements MessageDialog.DialogListener {
    private Button nextButton;
    private EditText phoneInput;
    private TextView headerText;
    private RelativeLayout messageLayout;
    private ImageView helpButton;
    /**
     * Static so the static mHandler can reach it; each new instance replaces it, so a picture URL
     * that arrives late is applied to the newest screen's view.
     */
    private static ViewCircleImageView avatarView;
    /**
     * Holds the dialog from the last 500016 or 500017 reply; the error dialog built for other
     * codes is not kept here.
     */
    private static MessageDialog currentDialog;
    private static boolean helpVisible = false;
    /**
     * Static holder for the name from the last 500016 or 500017 reply; onDialogResult writes it
     * into the session only after the user confirms.
     */
    private static String fullName = "";

    public LayerFacebookInputPhone(Context context) {
        super(context);
        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_facebook_input_phone"), null);
        this.addView(parentView);
        nextButton = (Button) parentView.findViewById(ResourceHelper.getIdId("well_come_bt_next"));
        phoneInput = (EditText) parentView.findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
        headerText = (TextView) parentView.findViewById(ResourceHelper.getIdId("well_come_text_header"));
        avatarView = (ViewCircleImageView) parentView.findViewById(ResourceHelper.getIdId("iv_avartar_info"));
        messageLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("mobo_facebook_input_phone_message"));
        helpButton = (ImageView) parentView.findViewById(ResourceHelper.getIdId("my_image_custome"));
        nextButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        // The layout's header text is used as a format pattern, and the session's display name
        // fills its first placeholder.
        headerText.setText(String.format(headerText.getText().toString(), UserSession.getInstance().getDisplayName()));
        // The Graph picture URL is built from the configured base plus the session's Facebook id;
        // redirect=false asks for JSON describing the image rather than the image bytes, which is
        // why onSuccess parses a reply.
        HTTPUtils.sendHttpRequest(getResources().getString(ResourceHelper.getStringId("facebook_graph_url")) + UserSession.getInstance().getFbId()
                + "/picture?type=large&redirect=false", "GET", new ResultListener<String>() {
            @Override
            public void onFail(String exception) {
                // A failed fetch only logs: the session avatar is unchanged and the view keeps
                // whatever the layout shows.
                SdkLogger.getInstance().error("LayerFacebookInputPhone", "Facebook http fail: " + exception);
            }

            @Override
            public void onSuccess(String response) {
                // The body is parsed as the SDK Message and its data read as a
                // ModelFacebookAvatar; the URL is saved in the session before the view is touched.
                vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(response, vn.lanbevan.sdk.lib.Message.class);
                final ModelFacebookAvatar avatar = message.getDataObject(ModelFacebookAvatar.class);
                UserSession.getInstance().setAvatar(avatar.getUrl());
                // The URL goes through mHandler instead of straight to the view, so the image is
                // set on the thread whose looper the handler was bound to.
                Message mess=new Message();
                mess.what=1;
                mess.obj=avatar.getUrl();
                mHandler.sendMessage(mess);
            }
        });
        AppUtils.applyFontToViews(parentView);

        phoneInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {
                // beforeTextChanged has already raised the count, so 1 here means the first edit
                // since the last rewrite. Typing "0", "9", "1" quickly takes the count to 3, and
                // only the "0" schedules a rewrite, which runs 700 ms later.
                if (textChangeCount == 1) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // s.toString() is evaluated when the runnable runs, so it reflects s
                            // after any edits made during the 700 ms wait.
                            LayerBase.resetEditText(phoneInput, s.toString());
                            // Back to 0 so that the next edit counts as a first one and opens a
                            // new 700 ms window.
                            textChangeCount = 0;
                            phoneInput.setSelection(phoneInput.getText().length());
                        }
                    }, 700);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textChangeCount++;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that loads this
     * class; only what == 1 is handled, with obj carrying the picture URL.
     */
    private static Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    String url="";
                    try{
                        url=(String)msg.obj;
                    }catch(Exception ex){
                    }
                    // A null obj passes the cast and a non-String obj leaves url empty, so this
                    // check skips both, as well as an empty URL from the reply.
                    if(url!=null&&!url.isEmpty()){
                        avatarView.setImageUrl(url);
                    }
                    break;
            }
        }
    };
    /**
     * Set from the double-click check at the start of each onClick and read only there.
     */
    private boolean isLoading = false;
    /**
     * Counts edits since the last rewrite; instance initializers run before the constructor body,
     * so it is already 0 when the watcher is attached.
     */
    private int textChangeCount = 0;

    @Override
    public void checkResponse(ServerResponse response) {
        super.checkResponse(response);
        // Only tag 103, which the next button's success callback sets, is handled; any other tag
        // gets just the base class handling.
        switch (response.getTag()) {
            case 103:
                String code = response.getMessage().getCode();
                // 500019 means the number was accepted: the account data becomes the session with
                // no password set and Facebook login on, the session is saved, and a WelcomeLayer
                // is created without keeping a reference.
                if (code.equals("500019")) {
                    AccountData accountData = response.getMessage().getDataObject(AccountData.class);
                    UserSession.getInstance().setAccessToken(accountData.getAccessToken());
                    UserSession.getInstance().setUserId(accountData.getMoboId());
                    UserSession.getInstance().setFullname(accountData.getFullname());
                    UserSession.getInstance().setPasswordSet(false);
                    UserSession.getInstance().setFbLogin(true);
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    UserSession.getInstance().saveToPreferences();
                    new WelcomeLayer(getContext());
                } else if (code.equals("500016")) {
                    AccountData accountData = response.getMessage().getDataObject(AccountData.class);
                    fullName = accountData.getFullname();
                    // Unlike the 500017 branch, this one writes the typed number into the session
                    // before the dialog is answered.
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_title"));
                    // The format arguments are display name, user id and phone; strParams below
                    // repeats the same three values, so both lists must change together.
                    String content = String.format(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_content")), UserSession.getInstance().getDisplayName(), UserSession.getInstance().getUserId(), phoneInput.getText().toString());
                    String leftButtonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_left_button"));
                    String rightButtonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_right_button"));
                    currentDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, leftButtonText, rightButtonText, this);
                    String[] strParams = new String[]{UserSession.getInstance().getDisplayName(), UserSession.getInstance().getUserId(), phoneInput.getText().toString()};
                    // When the dialog has no messageView the text is shown without bolding.
                    if (currentDialog.messageView != null) {
                        bold(currentDialog.messageView, strParams);
                    }
                    // Dialog tags route button presses in onDialogResult: 1 is connect-required, 2
                    // is already-used, and -1 falls through both branches.
                    currentDialog.tag = 1;
                    currentDialog.show();
                } else if (code.equals("500017")) {
                    AccountData accountData = response.getMessage().getDataObject(AccountData.class);
                    fullName = accountData.getFullname();
                    String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_already_used_title"));
                    // Here the order is phone, user id and display name, and strParams adds the
                    // another-phone-number string so that phrase is bolded as well.
                    String content = String.format(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_already_used_content")), phoneInput.getText().toString(), UserSession.getInstance().getUserId(), UserSession.getInstance().getDisplayName());
                    String leftButtonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_already_used_left_button"));
                    String rightButtonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_already_used_right_button"));
                    currentDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, leftButtonText, rightButtonText, this);
                    String[] strParams = new String[]{phoneInput.getText().toString(), UserSession.getInstance().getUserId(), UserSession.getInstance().getDisplayName(), MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_another_phone_number"))};
                    if (currentDialog.messageView != null) {
                        bold(currentDialog.messageView, strParams);
                    }
                    currentDialog.tag = 2;
                    currentDialog.show();
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String rightButtonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    // The single-button constructor shows the server's own message text.
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, response.getMessage().getMessage(), rightButtonText, this);
                    dialog.tag = -1;
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onDialogResult(MessageDialog messageDialog, int id, int button) {
        if (messageDialog.tag == 1) {
            // For the connect-required dialog, button 0 only dismisses; any other value applies
            // the saved fullName, turns Facebook login on and shows WelcomeView.
            if (button == 0) {
                messageDialog.dismiss();
            } else {
                UserSession.getInstance().setFullname(fullName);
                UserSession.getInstance().setFbLogin(true);
                AppGuiManager.getInstance().showLayer(new WelcomeView(MoboSDK.getInstance().getActivity()));
            }
        } else if (messageDialog.tag == 2) {
            // For the already-used dialog the choice runs the other way: button 0 applies
            // fullName, clears the Facebook info, keeps the typed number and shows WelcomeView,
            // while any other value just dismisses.
            if (button == 0) {
                UserSession.getInstance().setFullname(fullName);
                UserSession.getInstance().clearFbInfo();
                UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                AppGuiManager.getInstance().showLayer(new WelcomeView(MoboSDK.getInstance().getActivity()));
            } else {
                messageDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // When isDoubleClick returns true the whole tap is ignored, including the panel toggle.
        isLoading = AppUtils.isDoubleClick();
        if (!isLoading) {
            if (v.getId() == ResourceHelper.getIdId("well_come_bt_next")) {
                // An empty field sends nothing and shows nothing; a field of spaces is not empty
                // and is sent.
                if (!"".equals(phoneInput.getText().toString())) {
                    MoboApi.getInstance().registerFacebook(UserSession.getInstance().getFbAccessToken(), phoneInput.getText().toString(), new ResultListener<String>() {
                        @Override
                        public void onFail(String exception) {
                            SdkLogger.getInstance().error("LayerFacebookInputPhone", "Register Facebook error: " + exception);
                        }

                        @Override
                        public void onSuccess(String response) {
                            // The reply is wrapped with tag 103 and given to whichever layer is
                            // current, so it reaches this checkResponse only while this screen is
                            // the one shown; onFail above only logs.
                            AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(103, vn.lanbevan.sdk.lib.Message.fromJson(response, vn.lanbevan.sdk.lib.Message.class)));
                        }
                    });
                }
            } else if (v.getId() == ResourceHelper.getIdId("my_image_custome")) {
                // Tapping the help icon shows or hides the message panel; any state other than
                // GONE, including INVISIBLE, becomes GONE.
                if (messageLayout.getVisibility() == View.GONE) {
                    messageLayout.setVisibility(View.VISIBLE);
                } else {
                    messageLayout.setVisibility(View.GONE);
                }
            } else if (v == helpButton) {
                if (!helpVisible) {
                    helpButton.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tooltips_questionactive"));
                } else {
                    helpButton.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_tooltips_questionnormal"));
                }
                helpVisible = !helpVisible;
            }
        }
    }
}
