/*
 * Asks for the password of the phone number already held in UserSession and signs the user in by
 * one of three server calls. On next, onClick picks mapFacebookAccount when the session is a
 * Facebook login, authorizeServiceMap when AppUtils.needAuthorize is set, or login otherwise. Each
 * reply is wrapped in a ServerResponse with its own tag and handed to the current layer's
 * checkResponse. checkResponse then stores the returned account data in UserSession and constructs
 * a WelcomeLayer, or shows an error dialog. The Facebook path makes a second call,
 * authorizeFacebookV2, before its data is saved.
 */
package vn.lanbevan.mobo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.AccountData;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog.DialogListener;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class WelcomeView extends LayerBase implements View.OnClickListener, DialogListener {

    private TextView text;
    private EditText passwordInput;
    private ImageView clearButton;
    private TextView nextButton;
    private TextView backButton;
    private TextView forgetButton;

    /**
     * Set on each click to whether the connection check failed; while true, a click does nothing
     * beyond super.onClick.
     */
    private boolean isBusy = false;

    /**
     * ************************************************************************
     * <p/>
     * <p/>
     * Public method
     */

    @SuppressLint("InflateParams")
    public WelcomeView(Context context) {
        super(context);
        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_wellcome"), null);
        // addView comes before initViews because initViews looks the controls up through
        // this.findViewById, which searches only attached children.
        this.addView(parentView);
        this.initViews();
        this.setListeners();
    }

    /**
     * ************************************************************************
     * <p/>
     * <p/>
     * private method
     */

    private void setListeners() {
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is hidden only when the box is empty and shown for any other
                // text, so it appears as soon as the user types.
                if (s != null && "".equals(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initViews() {
        this.passwordInput = (EditText) this.findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
        this.clearButton = (ImageView) this.findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
        this.nextButton = (Button) this.findViewById(ResourceHelper.getIdId("well_come_bt_next"));
        this.backButton = (TextView) this.findViewById(ResourceHelper.getIdId("well_come_back"));
        this.forgetButton = (TextView) this.findViewById(ResourceHelper.getIdId("well_come_forget"));
        this.text = (TextView) parentView.findViewById(ResourceHelper.getIdId("well_come_text_header"));

        // The header text is the localized greeting format with the session's display name filled
        // into its placeholder.
        String displayName = UserSession.getInstance().getDisplayName();
        text.setText(String.format(getResources().getString(ResourceHelper.getStringId("LayerLogin_greeting")), displayName));
        bold(text, displayName);
        AppUtils.applyFontToViews(parentView);
    }

    @Override
    public void checkResponse(ServerResponse response) {
        super.checkResponse(response);
        // Tags match the requests sent from onClick and from case 104: 112 for login, 113 for
        // authorizeServiceMap, 104 for mapFacebookAccount and 102 for authorizeFacebookV2.
        switch (response.getTag()) {
            case 102:
                // On code 500013 every session field is overwritten from the reply, and the
                // session is marked as a Facebook login before being persisted.
                if ("500013".equals(response.getMessage().getCode())) {
                    ModelAuthorizeFacebook data = response.getMessage().getDataObject(ModelAuthorizeFacebook.class);

                    UserSession.getInstance().setAccessToken(data.getAccessToken());
                    UserSession.getInstance().setFullname(data.getFullname());
                    UserSession.getInstance().setPhoneNumber(data.getPhone());
                    UserSession.getInstance().setUserId(data.getMoboId());
                    UserSession.getInstance().setActive(data.isActive());
                    UserSession.getInstance().setFbLogin(true);
                    UserSession.getInstance().saveToPreferences();

                    String name = data.getFullname();
                    if (name == null || "".equals(name)) {
                        name = data.getMoboId();
                    }

                    // The WelcomeLayer is only constructed here; it is not passed to showLayer.
                    new WelcomeLayer(getContext());
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    // Failure here uses AppGuiManager's OK dialog with the server's message text,
                    // unlike the other tags, which build a MessageDialog.
                    AppGuiManager.getInstance().showOKDialog(response.getMessage().getMessage(), title, buttonText);
                }
                break;
            case 112:
                if ("500010".equals(response.getMessage().getCode())) {
                    // The password is read from the input when the reply arrives, so it is
                    // whatever the box holds at that moment.
                    UserSession.getInstance().setPassword(passwordInput.getText().toString());

                    AccountData data = response.getMessage().getDataObject(AccountData.class);

                    // Each field is replaced only when the reply carries a non-empty value;
                    // otherwise the value already in the session is kept.
                    if (data.getAccessToken() != null && !"".equals(data.getAccessToken())) {
                        UserSession.getInstance().setAccessToken(data.getAccessToken());
                    }
                    if (data.getFullname() != null && !"".equals(data.getFullname())) {
                        UserSession.getInstance().setFullname(data.getFullname());
                    }
                    if (data.getMoboId() != null && !"".equals(data.getMoboId())) {
                        UserSession.getInstance().setUserId(data.getMoboId());
                    }
                    // The account is marked active on success, whatever the reply says.
                    UserSession.getInstance().setActive(true);
                    UserSession.getInstance().saveToPreferences();
                    new WelcomeLayer(getContext());
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            response.getMessage().getMessage(), buttonText, this);
                    // onDialogResult is empty, so closing this dialog leaves the user on this view
                    // to try again.
                    messageDialog.tag = -1;
                    messageDialog.show();
                }
                break;
            case 104:
                // Only code 500120 continues the Facebook flow: the stored Facebook token is
                // authorized next, and that reply comes back as tag 102, where the session is
                // saved.
                if ("500120".equals(response.getMessage().getCode())) {
                    MoboSDK.getInstance().sendDimensionGA();
                    // Uses the Facebook token saved in the session, not anything typed on this
                    // view.
                    MoboApi.getInstance().authorizeFacebookV2(UserSession.getInstance().getFbAccessToken(), new ResultListener<String>() {
                        @Override
                        public void onFail(String message) {
                            SdkLogger.getInstance().error("LayerLogin", "Authorize Facebook error: " + message);
                        }

                        @Override
                        public void onSuccess(String data) {
                            Message msg = Message.GSON.fromJson(data, Message.class);
                            // The reply goes to whichever layer is current when it arrives, which
                            // is this view only if the user has not moved on.
                            AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(102, msg));
                        }
                    });
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            response.getMessage().getMessage(), buttonText, this);
                    messageDialog.tag = -1;
                    messageDialog.show();
                }
                break;
            case 113:
                // Same handling as tag 112, applied to the reply from authorizeServiceMap.
                if ("500010".equals(response.getMessage().getCode())) {
                    UserSession.getInstance().setPassword(passwordInput.getText().toString());
                    AccountData data = response.getMessage().getDataObject(AccountData.class);

                    if (data.getAccessToken() != null && !"".equals(data.getAccessToken())) {
                        UserSession.getInstance().setAccessToken(data.getAccessToken());
                    }
                    if (data.getFullname() != null && !"".equals(data.getFullname())) {
                        UserSession.getInstance().setFullname(data.getFullname());
                    }
                    if (data.getMoboId() != null && !"".equals(data.getMoboId())) {
                        UserSession.getInstance().setUserId(data.getMoboId());
                    }
                    UserSession.getInstance().setActive(true);
                    UserSession.getInstance().saveToPreferences();
                    new WelcomeLayer(getContext());
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String buttonText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title,
                            response.getMessage().getMessage(), buttonText, this);
                    messageDialog.tag = -1;
                    messageDialog.show();
                }
                break;
        }
    }

    @Override
    public void onDialogResult(MessageDialog dialog, int buttonPress, int tag) {
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // AppUtils.checkConn runs on every click, so each button, including back and clear, is
        // ignored while there is no connection.
        isBusy = !AppUtils.checkConn(getContext());
        if (isBusy) {
        } else if (view == backButton) {
            AppGuiManager.getInstance().showLayer(new LayerInputPhone(getContext()));
        } else if (view == clearButton) {
            passwordInput.setText("");
        } else if (view == forgetButton) {
            AppGuiManager.getInstance().showLayer(new CreateNewPasswordLayer(getContext()));
        } else if (view == nextButton) {
            String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
            String buttonText = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
            // An empty password stops here with a prompt dialog, before any request is sent.
            if ("".equals(passwordInput.getText().toString())) {
                String message = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerLogin_password"));
                AppGuiManager.getInstance().showOKDialog(message, title, buttonText);
            } else if (UserSession.getInstance().isFbLogin()) {
                // Sends the session phone, the typed password and the stored Facebook token; the
                // reply comes back as tag 104.
                MoboApi.getInstance().mapFacebookAccount(UserSession.getInstance().getPhoneNumber(), passwordInput.getText().toString(), UserSession.getInstance().getFbAccessToken(),
                        new ResultListener<String>() {
                            @Override
                            public void onFail(String message) {
                                // Failures are only logged; no dialog is shown and the view stays
                                // as it is.
                                SdkLogger.getInstance().error("LayerLogin", "Mapp account Facebook error: " + message);
                            }

                            @Override
                            public void onSuccess(String data) {
                                Message msg = Message.GSON.fromJson(data, Message.class);
                                AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(104, msg));
                            }
                        });
            } else if (AppUtils.needAuthorize) {
                // The flag is cleared before the request goes out, so a second tap after a failed
                // or lost reply falls through to plain login.
                AppUtils.needAuthorize = false;
                MoboApi.getInstance().authorizeServiceMap(UserSession.getInstance().getPhoneNumber(), passwordInput.getText().toString(),
                        UserSession.getInstance().getAccessToken(), new ResultListener<String>() {
                            @Override
                            public void onFail(String message) {
                                SdkLogger.getInstance().error("LayerLogin", "Authorize error: " + message);
                            }

                            @Override
                            public void onSuccess(String data) {
                                Message msg = Message.GSON.fromJson(data, Message.class);
                                AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(113, msg));
                            }
                        });
            } else {
                String phone = UserSession.getInstance().getPhoneNumber();
                // Plain login with the session phone and typed password, answered as tag 112.
                MoboApi.getInstance().login(phone, passwordInput.getText().toString(), new ResultListener<String>() {
                    @Override
                    public void onFail(String message) {
                        SdkLogger.getInstance().error("LayerLogin", "Authorize error: " + message);
                    }

                    @Override
                    public void onSuccess(String data) {
                        Message msg = Message.GSON.fromJson(data, Message.class);
                        AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(112, msg));
                    }
                });
            }
        }
    }
}
