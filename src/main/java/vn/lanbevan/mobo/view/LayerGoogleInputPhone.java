/*
 * Collects a phone number from a user signed in with Google and registers it with the Google
 * access token through MoboApi.registerGoogle. The constructor binds the shared phone-input
 * layout, formats the header with the session's display name and loads the avatar from the
 * session's Google avatar URL with no request of its own. Tapping next sends the token and number,
 * and the reply is routed to the current layer's checkResponse under tag 123. That reply either
 * completes login on 500019 or opens a tagged dialog that onDialogResult turns into session
 * changes. fullName, avatarView and currentDialog are static and shared by every instance.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.os.Handler;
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
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerGoogleInputPhone extends LayerBase implements MessageDialog.DialogListener {
    private Button nextButton;
    private EditText phoneInput;
    private TextView headerText;
    private RelativeLayout messageLayout;
    private ImageView helpButton;
    /**
     * Static, so each new instance replaces it and it always refers to the newest screen's view.
     */
    private static ViewCircleImageView avatarView;
    private static boolean helpVisible = false;
    /**
     * Name from the last 500016 or 500017 reply, applied to the session only when the user
     * confirms in onDialogResult.
     */
    private static String fullName = "";
    private static MessageDialog currentDialog;

    public LayerGoogleInputPhone(Context context) {
        super(context);
        // Uses the Facebook phone-input layout and its view ids as they are.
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
        // The layout's header text serves as a format pattern filled with the display name.
        headerText.setText(String.format(headerText.getText().toString(), UserSession.getInstance().getDisplayName()));
        avatarView.setImageUrlNoCache(UserSession.getInstance().getGoogleAvatarUrl());
        AppUtils.applyFontToViews(parentView);

        phoneInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {
                // The count is raised in beforeTextChanged, so only the first edit since the last
                // rewrite schedules one; a quick burst of keys yields a single rewrite 700 ms
                // after its first key.
                if (textChangeCount == 1) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // s.toString() is read when the runnable fires, after any edits made
                            // during the wait.
                            LayerBase.resetEditText(phoneInput, s.toString());
                            // resetEditText triggers the watcher again, raising the count to 1;
                            // resetting it here stops that from scheduling another rewrite.
                            textChangeCount = 0;
                            // Puts the cursor after the last character of the rewritten text.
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
     * Result of the double-click check, set and read only inside onClick.
     */
    private boolean isLoading = false;
    /**
     * Instance initializers run before the constructor body, so this is 0 when the watcher is
     * attached.
     */
    private int textChangeCount = 0;

    @Override
    public void checkResponse(ServerResponse response) {
        super.checkResponse(response);
        switch (response.getTag()) {
            // Tag 123 is the one set by the registerGoogle success callback in onClick; other tags
            // get only the base handling.
            case 123:
                String code = response.getMessage().getCode();
                // 500019 accepts the number: the returned token, id and name become the session,
                // Mobo is marked active, the session is saved and a WelcomeLayer is created
                // without keeping a reference.
                if (code.equals("500019")) {
                    AccountData accountData = response.getMessage().getDataObject(AccountData.class);
                    UserSession.getInstance().setAccessToken(accountData.getAccessToken());
                    UserSession.getInstance().setUserId(accountData.getMoboId());
                    UserSession.getInstance().setFullname(accountData.getFullname());
                    UserSession.getInstance().setPasswordSet(false);
                    UserSession.getInstance().setMoboActive(true);
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    UserSession.getInstance().saveToPreferences();
                    new WelcomeLayer(getContext());
                } else if (code.equals("500016")) {
                    AccountData accountData = response.getMessage().getDataObject(AccountData.class);
                    fullName = accountData.getFullname();
                    // The typed number is stored before the dialog is answered; the 500017 branch
                    // waits until confirmation.
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_title"));
                    // Arguments are display name, user id and phone, matching the strParams list
                    // bolded below.
                    String content = String.format(MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_content")), UserSession.getInstance().getDisplayName(), UserSession.getInstance().getUserId(), phoneInput.getText().toString());
                    String leftButtonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_left_button"));
                    String rightButtonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_connect_require_right_button"));
                    currentDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, leftButtonText, rightButtonText, this);
                    String[] strParams = new String[]{UserSession.getInstance().getDisplayName(), UserSession.getInstance().getUserId(), phoneInput.getText().toString()};
                    // Without a messageView the dialog text stays unbolded.
                    if (currentDialog.messageView != null) {
                        bold(currentDialog.messageView, strParams);
                    }
                    currentDialog.tag = 1;
                    currentDialog.show();
                } else if (code.equals("500017")) {
                    AccountData accountData = response.getMessage().getDataObject(AccountData.class);
                    fullName = accountData.getFullname();
                    String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerFacebookInputPhone_dialog_already_used_title"));
                    // This message takes phone, user id and display name in that order; strParams
                    // adds the another-phone-number string so that phrase is bolded too.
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
                    // An unknown code shows the server's message; tag -1 matches neither branch in
                    // onDialogResult.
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
            // Connect-required dialog: button 0 just dismisses, and any other value applies
            // fullName, marks Mobo active and shows WelcomeView.
            if (button == 0) {
                messageDialog.dismiss();
            } else {
                UserSession.getInstance().setFullname(fullName);
                UserSession.getInstance().setMoboActive(true);
                AppGuiManager.getInstance().showLayer(new WelcomeView(MoboSDK.getInstance().getActivity()));
            }
        } else if (messageDialog.tag == 2) {
            // Already-used dialog: button 0 applies fullName, clears the Mobo info, keeps the
            // typed number and shows WelcomeView; any other value only dismisses.
            if (button == 0) {
                UserSession.getInstance().setFullname(fullName);
                UserSession.getInstance().clearMoboInfo();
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
        // A tap judged a double click is ignored entirely.
        isLoading = AppUtils.isDoubleClick();
        if (!isLoading) {
            if (v.getId() == ResourceHelper.getIdId("well_come_bt_next")) {
                // Nothing is sent for an empty field; spaces count as input.
                if (!"".equals(phoneInput.getText().toString())) {
                    MoboApi.getInstance().registerGoogle(UserSession.getInstance().getGoogleAccessToken(),
                            phoneInput.getText().toString(), new ResultListener<String>() {
                                @Override
                                public void onFail(String exception) {
                                    SdkLogger.getInstance().error("LayerGoogleInputPhone", "Register Facebook error: " + exception);
                                }

                                @Override
                                public void onSuccess(String response) {
                                    // The reply is tagged 123 and handed to whichever layer is
                                    // current, so this checkResponse sees it only while this
                                    // screen is showing; a failure only logs.
                                    AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(123, Message.fromJson(response, Message.class)));
                                }
                            });
                }
            } else if (v.getId() == ResourceHelper.getIdId("my_image_custome")) {
                // The help icon toggles the message panel; any visibility other than GONE becomes
                // GONE.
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
