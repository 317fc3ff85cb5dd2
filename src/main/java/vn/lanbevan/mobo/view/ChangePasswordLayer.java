/*
 * Shows a password-change panel sized to 90% of the screen, checks the old, new and confirmed
 * passwords locally, and then sends the change to MoboApi with the session's user id and access
 * token. The constructor inflates a portrait or landscape layout, wires the fields, the
 * show-password box, the close, back and save controls, and resizes the layer. onClick validates
 * the input and starts the request. The request's success callback wraps the reply in a
 * ServerResponse tagged 115 and hands it to whichever layer AppGuiManager reports as current, and
 * that layer's checkResponse shows a MessageDialog. Dismissing a dialog tagged 1 leads, through
 * onDialogResult, to showLoadingView(3).
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class ChangePasswordLayer extends LayerBase implements MessageDialog.DialogListener {

    /**
     * Log tag used only in the change-password failure log line.
     */
    private final String TAG = "LayerChangePass";
    // Widgets
    private EditText oldPasswordField;    
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private CheckBox showPasswordCheckBox;
    private Button saveButton;
    private ImageView closeImage;
    private ImageView backImage;
    /**
     * Overwritten on every click with AppUtils.isDoubleClick(); while it is true, that click is
     * ignored.
     */
    private boolean busy = false;
    private RelativeLayout headerLayout;
    private TextView welcomeNameText;
    private TextView infoText1;
    private TextView infoText2;
    private RelativeLayout iconLayout;
    /**
     * Static, so every instance shares the orientation last read by any constructor; it selects
     * both the layout and whether the icon block is shown.
     */
    private static int orientation = 0;


    public ChangePasswordLayer(Context context) {
        super(context);
         // Read once at construction; nothing in this class reads it again, so rotating afterwards
         // does not swap the layout on this instance.
         orientation = getResources().getConfiguration().orientation;
        if ( orientation== Configuration.ORIENTATION_PORTRAIT){
            parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_change_password_portrail"), null);
        }
        else {
            parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_change_password"), null);
        }
        addView(parentView);
        // The header string is set as the text and then passed again to bold, so the whole header
        // text is the part handed to bold.
        TextView mTextView1 = (TextView) findViewById(ResourceHelper.getIdId("textView1"));
        mTextView1.setText(getResources().getString(ResourceHelper.getStringId("LayerChangePassword_header")));
        bold(mTextView1, getResources().getString(ResourceHelper.getStringId("LayerChangePassword_header")));
        oldPasswordField = (EditText) findViewById(ResourceHelper.getIdId("editText1"));
        newPasswordField = (EditText) findViewById(ResourceHelper.getIdId("editText2"));
        confirmPasswordField = (EditText) findViewById(ResourceHelper.getIdId("editText3"));
        showPasswordCheckBox = (CheckBox) findViewById(ResourceHelper.getIdId("CheckBox1"));
        headerLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("tv_change_pass_header_layout"));
        welcomeNameText =(TextView) findViewById(ResourceHelper.getIdId("wellcome_message_name"));
        infoText1 = (TextView) findViewById(ResourceHelper.getIdId("textView3"));
        infoText2 = (TextView) findViewById(ResourceHelper.getIdId("textView4"));
        iconLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("layout_mobo_icon"));
        // The portrait layout hides the icon block, and the landscape layout shows it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            iconLayout.setVisibility(GONE);
        }
        else{
            iconLayout.setVisibility(VISIBLE);
        }

        showPasswordCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Setup listener
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle resets all three fields' input types together, so the fields always
                // share one masking state.
                if (isChecked) {
                    // Show passwords as plain text
                    oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    // Masked field password
                    oldPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });
        // The close and back images route to this layer's onClick, which tells them apart by view
        // id.
        closeImage =(ImageView) findViewById(ResourceHelper.getIdId("header_back_arrow_close_imageview"));
        closeImage.setOnClickListener(this);
        backImage = (ImageView) findViewById(ResourceHelper.getIdId("imageView1"));
        backImage.setOnClickListener(this);

        // The fields start masked until the box is toggled; the change listener only runs on a
        // later change of the checked state.
        oldPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        saveButton = (Button) findViewById(ResourceHelper.getIdId("mobo_update_save"));
        saveButton.setOnClickListener(this);

        // Fonts are applied after every view has been found, to the whole inflated tree.
        AppUtils.applyFontToViews(this.parentView);

        // Get screen width and height.
        DisplayMetrics metrics = new DisplayMetrics();
        MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 90% of the screen, centered
        int width = (int) (metrics.widthPixels * (0.9));
        int height = (int) (metrics.heightPixels * (0.9));
        // Example: on a 1080x1920 screen the width is 972 and the height 1728, so x = 540 - 486 =
        // 54 and y = 960 - 864 = 96.
        int x = (int) (metrics.widthPixels / 2 - width / 2);
        int y = (int) (metrics.heightPixels / 2 - height / 2);

        // The size and position are applied through AppGuiManager rather than through this view's
        // own layout params.
        AppGuiManager.getInstance().resizeLayer(x, y, width, height);        
    }

    @Override
    public void checkResponse(ServerResponse result) {
        // The base class handles the response first; this override then adds dialogs only for tag
        // 115, the tag used by the save request's success callback, and other tags fall through
        // the switch untouched.
        super.checkResponse(result);
        String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
        String button = getResources().getString(ResourceHelper.getStringId("error_dialog_button_ok"));

        switch (result.getTag()) {
            case 115:

                // Only reply code "500130" yields a dialog tagged 1, which onDialogResult follows
                // with showLoadingView(3); any other code gets tag -1, which onDialogResult
                // ignores. Both dialogs show the server's own message text.
                if ("500130".equals(result.getMessage().getCode())) {


                    MessageDialog messageDialog =new MessageDialog(MoboSDK.getInstance()
                            .getActivity(), title, result.getMessage().getMessage(), button, this);
                    messageDialog.tag =1;
                    messageDialog.show();
                } else {                    
                    MessageDialog messageDialog =new MessageDialog(MoboSDK.getInstance().getActivity(), title, result.getMessage().getMessage(),
                            button, this);
                    messageDialog.tag =-1;
                    messageDialog.show();
                    
                }
                break;
        }
    }

    @Override
    public void onDialogResult(MessageDialog dialog, int whichDialog, int whichButton) {

        // Only tag 1 acts; whichDialog and whichButton are not consulted, so any button on that
        // dialog leads to the loading view.
        if(dialog.tag == 1){
            AppGuiManager.getInstance().showLoadingView(3);
        }



    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before the double-click check, so the base class sees every click,
        // including the ones ignored here.
        super.onClick(v);
        /*
         * Avoid double click event
         */
        busy = AppUtils.isDoubleClick();
        if (!busy) {
            // Controls are matched by resource id, so these ids must match the ones looked up in
            // the constructor.
            if (v.getId() == ResourceHelper.getIdId("mobo_update_save")) {
                String oldPass = oldPasswordField.getText().toString();
                String newPass = newPasswordField.getText().toString();
                String confirmPass = confirmPasswordField.getText().toString();
                String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                String button = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));

                // The country-specific password message is the default. When no country pattern is
                // set, the local error_pass string replaces it; for example, an empty pattern
                // gives error_pass even if a country message exists.
                String message = CountryInfoHolder.getInstance().getMessagePassword();
                if (TextUtils.isEmpty(CountryInfoHolder.getInstance().getPregPassword())) {
                    message = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_pass"));
                }
                
                
                // The checks run in order: old password present, new password valid, then
                // confirmation matching. Only the first failure shows a dialog, and no request is
                // sent until all of them pass.
                if (TextUtils.isEmpty(oldPass)) {
                    message = getResources().getString(ResourceHelper.getStringId("LayerChangePassword_dialog_error_old_password"));
                    MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, message, button,
                            this);
                    mDialog.show();
                } else if (!AppUtils.isValidPassword(newPass)) {
                    // If the chosen message is empty, an invalid new password produces no dialog
                    // and no request, so the click has no visible effect.
                    if(!TextUtils.isEmpty(message)){
                        MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                                title, message , button,this);
                        mDialog.show();
                    }                    
                } else if (!newPass.equals(confirmPass)) {
                    message = getResources().getString(ResourceHelper.getStringId("LayerChangePassword_dialog_error_password_not_match"));
                    MessageDialog mDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, message, button,
                            this);
                    mDialog.show();
                } else {                                        
                    // confirmPass is sent as the new password; at this point it equals newPass,
                    // because the previous branch rejected any mismatch.
                    MoboApi.getInstance().changePassword(UserSession.getInstance().getUserId(), oldPass, confirmPass,
                            UserSession.getInstance().getAccessToken(), new ResultListener<String>() {

                                @Override
                                public void onFail(String message) {
                                    // Failures are logged and shown to the user in a dialog.
                                    SdkLogger.getInstance().error(TAG, "changePassword onFail: " + message);
                                    String failTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                                    String failButton = getResources().getString(ResourceHelper.getStringId("error_dialog_button_ok"));
                                    // The dialog shows the generic error_entry string, while the
                                    // listener's message only goes to the log; tag -1 makes
                                    // dismissing it a no-op in onDialogResult.
                                    MessageDialog failDialog = new MessageDialog(MoboSDK.getInstance().getActivity(),
                                            failTitle, getResources().getString(ResourceHelper.getStringId("error_entry")),
                                            failButton, ChangePasswordLayer.this);
                                    failDialog.tag = -1;
                                    failDialog.show();

                                }

                                @Override
                                public void onSuccess(String result) {
                                    // The reply goes to the layer that is current when it arrives,
                                    // which may be a different layer if the user has moved on; tag
                                    // 115 selects the branch in checkResponse.
                                    AppGuiManager.getInstance().getCurrentLayer()
                                     .checkResponse(new ServerResponse( 115, Message.fromJson(result, Message.class)));

                                }
                            });
                }

            } else if (v.getId() == ResourceHelper.getIdId("header_back_arrow_close_imageview")) {
                   closeButtonPressed();
            } else if (v.getId() == ResourceHelper.getIdId("imageView1")) {
                // The back image does not close this layer directly; it calls showLoadingView(3),
                // the same call made after a successful change.
                AppGuiManager.getInstance().showLoadingView(3);
            }
        }

    }

}
