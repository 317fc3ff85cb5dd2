/*
 * Lets a user finish a forgotten-password reset by entering a 4-character PIN and a new password,
 * then calls MoboApi.forgotPassword with the PIN, the new password and the session's phone number.
 * API replies are wrapped in ServerResponse objects, tagged 116 for the reset and 108 for
 * resending the code, and delivered to checkResponse on whichever layer is current. For a reset
 * with code "500130", checkResponse updates UserSession from the reply, saves it, and shows a
 * dialog whose dismissal constructs a WelcomeLayer through onDialogResult. A help icon toggles a
 * tooltip, and the footer texts either resend the code or return to LayerInputPhone.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.ErrorPayload;
import vn.lanbevan.mobo.model.ModelForgetPass;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class CreateNewPasswordLayer extends LayerBase implements MessageDialog.DialogListener{

    private Button nextButton;
    private ImageView helpButton;
    private EditText newPasswordField;
    private EditText pinField;
    /**
     * Static, so the tooltip toggle state is shared by every instance and outlives this layer; a
     * new instance continues from the last toggled state.
     */
    private static boolean tooltipShown = false;
    /**
     * Set from AppUtils.isDoubleClick() on every click and read only within that same onClick.
     */
    private boolean busy = false;
    private RelativeLayout tooltipLayout;

    public CreateNewPasswordLayer(Context context) {
        super(context);
        parentView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("sdk_mobo_create_new_pass"), null);
        addView(parentView);
        // initViews must run before bindListeners, because bindListeners uses the buttons that
        // initViews looks up.
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        nextButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    private void initViews() {
        pinField = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone0"));
        helpButton = (ImageView) findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
        nextButton = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
        newPasswordField = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
        tooltipLayout = (RelativeLayout) findViewById(ResourceHelper
                .getIdId("create_pass_layout_text_tootip"));

        // The title format receives the user id and then the phone number as its two arguments,
        // and the same two values are passed to bold.
        String mTextTitle = String.format(getResources().getString(
                ResourceHelper.getStringId("LayerCreateNewPassword_title_mobo")),
                UserSession.getInstance().getUserId(),
                UserSession.getInstance().getPhoneNumber());

        TextView mTextView2 = (TextView) parentView.findViewById(ResourceHelper
                .getIdId("well_come_text_header2"));
        mTextView2.setText(mTextTitle);
        bold(mTextView2, UserSession.getInstance().getUserId(), UserSession.getInstance()
                .getPhoneNumber());

        // This footer text also acts as the resend-code control, handled in onClick by its view
        // id.
        TextView textView1 = (TextView) findViewById(ResourceHelper.getIdId("well_come_forget"));
        textView1.setText(getResources().getString(
                ResourceHelper.getStringId("LayerActiveAccount_dialog_footer_right")));
        textView1.setOnClickListener(this);

        TextView backButton = (TextView) findViewById(ResourceHelper.getIdId("well_come_back"));
        backButton.setOnClickListener(this);
        // Fonts are applied last, to the whole inflated tree.
        AppUtils.applyFontToViews(this.parentView);
    }

    @Override
    public void checkResponse(ServerResponse result) {
        // Tag 116 comes from the forgotPassword success callback and tag 108 from
        // sendCodeForget's; any other tag only reaches the base class.
        super.checkResponse(result);

        switch (result.getTag()) {
            case 116: // forget password
                if ("500130".equals(result.getMessage().getCode())) {
                    // The stored password is read from the field when the reply arrives, so
                    // editing the field while the request is pending changes what is stored.
                    UserSession.getInstance().setPassword(newPasswordField.getText().toString());

                    // When the reply carries no data object, the session keeps its old id, name
                    // and token and saveToPreferences is skipped, although the new password is
                    // already set in memory.
                    ModelForgetPass modelForgetPass = result.getMessage()
                            .getDataObject(ModelForgetPass.class);
                    if (modelForgetPass != null) {
                        // Each field is copied only when it is non-null and non-empty, so a blank
                        // value never overwrites a stored one.
                        if (modelForgetPass.getMoboId() != null
                                && !"".equals(modelForgetPass.getMoboId())) {
                            UserSession.getInstance().setUserId(modelForgetPass.getMoboId());
                        }
                        if (modelForgetPass.getFullname() != null
                                && !"".equals(modelForgetPass.getFullname())) {
                            UserSession.getInstance().setFullname(modelForgetPass.getFullname());
                        }
                        if (modelForgetPass.getAccessToken() != null
                                && !"".equals(modelForgetPass.getAccessToken())) {
                            UserSession.getInstance().setAccessToken(
                                    modelForgetPass.getAccessToken());
                        }
                        UserSession.getInstance().saveToPreferences();
                    }
                    String title = getResources().getString(
                            ResourceHelper.getStringId("error_dialog_title"));
                    String button = getResources().getString(
                            ResourceHelper.getStringId("error_dialog_button_ok"));
                    MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                            title, result.getMessage().getMessage(), button, this);
                    // Tag 1 makes onDialogResult open WelcomeLayer; tag -1 only closes the dialog.
                    mDialog.tag =1;
                    mDialog.show();
                } else {
                    // Any other code shows the server message with the error_dialog_button label
                    // and tag -1.
                    String title = getResources().getString(
                            ResourceHelper.getStringId("error_dialog_title"));
                    String button = getResources().getString(
                            ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                            title, result.getMessage().getMessage(), button, this);
                    mDialog.tag = -1;
                    mDialog.show();
                }
                break;

            case 108:
                // For tag 108 only code "500032" is handled; any other code on a resend reply
                // shows nothing here.
                if ("500032".equals(result.getMessage().getCode())) {
                    ErrorPayload errorPayload = result.getMessage().getDataObject(
                            ErrorPayload.class);
                    // The message stays empty when the payload has no message text, so the dialog
                    // then has a title and a button but no body.
                    String message = "";
                    if (errorPayload.getMessage() != null && !"".equals(errorPayload.getMessage())) {
                        message = errorPayload.getMessage();
                    }
                    String title = getResources().getString(
                            ResourceHelper.getStringId("error_dialog_manual_active_title"));
                    String button = getResources()
                            .getString(
                                    ResourceHelper.getStringId("LayerCreateNewPassword_dialog_wrong_pin_button"));
                    // Content and phone go into static fields on MessageDialog, shared by every
                    // dialog, and are set before this dialog is created.
                    MessageDialog.pendingContent = errorPayload.getContent();
                    MessageDialog.pendingPhone = errorPayload.getPhone();

                    MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                            title, message, button, this);
                    // Tag 2 is not acted on by this layer's onDialogResult.
                    mDialog.tag = 2;
                    mDialog.show();
                }
                break;
        }
    }
    @Override
    public void onDialogResult(MessageDialog dialog, int whichDialog, int whichButton) {
        // Only tag 1 leads anywhere. The pressed button is not checked, and after the WelcomeLayer
        // is constructed this method makes no further call on it.
        if(dialog.tag==1){
            new WelcomeLayer(getContext());
            return;
        }
        
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        /*
         * Avoid double click event
         */
        busy = AppUtils.isDoubleClick();
        if (!busy) {
            // The help icon and next button are matched by reference, while the footer texts are
            // matched by resource id.
            if (v == helpButton) {
                // Example: starting from false, the first tap sets the active icon, shows the
                // tooltip and flips the flag to true; the next tap restores the normal icon and
                // hides the tooltip.
                if (!tooltipShown) {
                    helpButton.setImageResource(ResourceHelper
                            .getDrawableId("sdk_mobo_ico_tooltips_questionactive"));
                    tooltipLayout.setVisibility(View.VISIBLE);
                } else {
                    helpButton.setImageResource(ResourceHelper
                            .getDrawableId("sdk_mobo_ico_tooltips_questionnormal"));
                    tooltipLayout.setVisibility(View.GONE);
                }
                tooltipShown = !tooltipShown;

            } else if (v == nextButton) {
                String title = getResources().getString(
                        ResourceHelper.getStringId("error_dialog_title"));
                String button = getResources().getString(
                        ResourceHelper.getStringId("error_dialog_button_ok"));
                // The PIN must be exactly 4 characters, so "123" and "12345" both fail; its
                // content is not checked here.
                if (pinField.getText().length() != 4) {
                    String message = getResources().getString(
                            ResourceHelper.getStringId("LayerCreateNewPassword_dialog_wrong_pin"));
                    MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                            title, message, button, this);
                    // Tag 0 is ignored by onDialogResult, so dismissing this dialog only closes
                    // it.
                    mDialog.tag = 0;
                    // Validation dialogs appear only while the current layer is shown; otherwise
                    // the click is dropped without feedback.
                    if(AppGuiManager.getInstance().getCurrentLayer().isShown())
                    mDialog.show();                    
                } else if (!AppUtils.isValidPassword(newPasswordField.getText().toString())) {
                    // The same message rule as in the change-password flow applies: the country
                    // message unless no country pattern exists, in which case error_pass; an empty
                    // result shows no dialog and sends nothing.
                    String mess = CountryInfoHolder.getInstance().getMessagePassword();
                    if (TextUtils.isEmpty(CountryInfoHolder.getInstance().getPregPassword())) {
                        mess = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_pass"));
                    }
                    
                    if(!TextUtils.isEmpty(mess)){
                        MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                                title, mess , button,this);
                        mDialog.tag = 0;
                        if(AppGuiManager.getInstance().getCurrentLayer().isShown())
                        mDialog.show();
                    }
                    
                } else {
                    // The phone number comes from UserSession, not from this layer, so it must
                    // already be set in the session when this layer is used.
                    String mPhoneNumber = UserSession.getInstance().getPhoneNumber();
                    MoboApi.getInstance().forgotPassword(pinField.getText().toString(),
                            newPasswordField.getText().toString(), mPhoneNumber,
                            new ResultListener<String>() {
                                @Override
                                public void onFail(String message) {
                                    // A failed reset is only logged, and the user sees no dialog.
                                    SdkLogger.getInstance().error("LayerCreateNewPassword",
                                            "forgotPassword onFail: " + message);
                                }

                                @Override
                                public void onSuccess(String result) {
                                    AppGuiManager.getInstance()
                                            .getCurrentLayer()
                                            .checkResponse(new ServerResponse(
                                                            116, Message.fromJson(result,
                                                                            Message.class)));
                                }
                            });
                }
            } else if (v.getId() == ResourceHelper.getIdId("well_come_back")) {
                // Back replaces this layer with a new LayerInputPhone through showLayer.
                AppGuiManager.getInstance().showLayer(
                        new LayerInputPhone(getContext()));
            } else if (v.getId() == ResourceHelper.getIdId("well_come_forget")) {
                String mPhoneNumber = UserSession.getInstance().getPhoneNumber();
                // Resending the code needs no PIN or password; a failure is only logged, and a
                // success reaches checkResponse under tag 108.
                MoboApi.getInstance().sendCodeForget(mPhoneNumber, new ResultListener<String>() {
                    @Override
                    public void onFail(String message) {
                        SdkLogger.getInstance().error("LayerCreateNewPassword",
                                "Send code forget error: " + message);
                    }

                    @Override
                    public void onSuccess(String result) {
                        AppGuiManager.getInstance()
                                .getCurrentLayer()
                                .checkResponse(new ServerResponse(108, Message.GSON
                                        .fromJson(result, Message.class)));
                    }
                });
            }
        }
    }

}
