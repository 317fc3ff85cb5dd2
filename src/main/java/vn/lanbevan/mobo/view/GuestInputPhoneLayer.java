/*
 * Shows a guest user's prompt to attach a phone number, then turns the server's verdict into the
 * next screen or dialog. The Next button sends the typed number and the session token to the
 * account check service. Its success reply is wrapped as a tag-122 ServerResponse and handed to
 * whichever layer is current, which for this layer lands in checkResponse. checkResponse picks a
 * dialog by result code and stamps it with a tag. onDialogResult branches on that tag and the
 * pressed button to switch, clear or keep the account before showing WelcomeView. State is shared
 * through the UserSession singleton, the static ActivePhoneInvalidLayer.accountData filled before
 * the tag 0 and tag 3 dialogs, and this class's static fields.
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
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ModelCheckPhone;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog.DialogListener;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class GuestInputPhoneLayer extends LayerBase implements View.OnClickListener, DialogListener {
    /**
     * Supplies the user id written to the session by the fallback branch of onDialogResult. Being
     * static, one value is shared by every instance.
     */
    private static String savedAccount = "";
    /**
     * Holds the session phone number captured by the most recent constructor, and the close button
     * writes it back. Being public and static, one value is shared by all instances and is visible
     * to other classes.
     */
    public static String savedPhoneNumber   = "";

    /**
     * Full name written to the session alongside savedAccount in onDialogResult's fallback branch.
     */
    private static String savedFullname = "";

    private RelativeLayout countryCodeLayout;

    private ViewFeedImage countryAvatarView;
    private TextView      countryCodeText;

    /**
     * Result of the last double-click check in onClick. While it is true, that click is ignored.
     */
    private boolean clickLocked   = false;
    /**
     * Counts beforeTextChanged calls since the last delayed reset. Only the change that brings it
     * to 1 schedules a reset, so a burst of typing schedules just one.
     */
    private int     textChangeCount = 0;

    public GuestInputPhoneLayer(Context context) {
        super(context);

        // Remember the current account name to restore it on close
        savedPhoneNumber = UserSession.getInstance().getPhoneNumber();

        parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_guest_input_phone"), null);
        addView(parentView);

        // These assign static fields, so building a second instance repoints the shared references
        // to the new instance's views.
        headerText = (TextView) parentView.findViewById(ResourceHelper.getIdId("welcome_text_header"));
        changeAccountText = (TextView) parentView.findViewById(ResourceHelper.getIdId("change_account"));
        phoneInput = (EditText) parentView.findViewById(ResourceHelper.getIdId("welcome_input_phone"));
        nextButton = (Button) parentView.findViewById(ResourceHelper.getIdId("welcome_bt_next"));
        this.countryCodeLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_select_country_code"));
        this.countryAvatarView = (ViewFeedImage) parentView.findViewById(ResourceHelper.getIdId("img_contry_avatar_select_code"));
        this.countryCodeText = (TextView) parentView.findViewById(ResourceHelper.getIdId("tv_select_country_code"));

        // The title format is filled with the session user id, and bold() then emphasises that
        // same id inside the header.
        headerText.setText(String.format(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("LayerGuestInputPhone_title_mobo")), UserSession
                .getInstance().getUserId()));
        bold(headerText, UserSession.getInstance().getUserId());

        nextButton.setOnClickListener(this);
        changeAccountText.setOnClickListener(this);

        ImageView ibClose = (ImageView) parentView.findViewById(ResourceHelper.getIdId("header_close_imageview"));
        ibClose.setOnClickListener(this);

        this.countryCodeLayout.setOnClickListener(this);

        // When the country-prefix feature is off, the selector is hidden, but the Next handler
        // still sends the held country's prefix.
        if (!AppGuiManager.getInstance().isPrefixCountryCodeOn())
            this.countryCodeLayout.setVisibility(View.GONE);

        // country info holder
        this.countryAvatarView.setImageUrl(CountryInfoHolder.getInstance().getCountry().getAvatar());
        // A held prefix of 44, for example, is shown as "(+44)".
        this.countryCodeText.setText("(+" + CountryInfoHolder.getInstance().getCountry().getPrefix() + ")");

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                textChangeCount++;
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                // After the first change, set the text again after a short delay
                if (textChangeCount == 1) {
                    // Example: typing three digits within 700 ms raises the count to 1, 2 and 3,
                    // and only the first posts this Runnable. After 700 ms it rewrites the field
                    // with the Editable's text at that moment, sets the count back to 0 and puts
                    // the cursor at the end, so the next keystroke schedules a new pass.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            resetEditText(phoneInput, editable.toString());
                            textChangeCount = 0;
                            phoneInput.setSelection(phoneInput.getText().length());
                        }
                    }, 700);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------

    @Override
    public void checkResponse(ServerResponse response) {
        // The base class sees every response first. This class then handles only tags 107 and 122
        // and ignores the rest.
        super.checkResponse(response);
        switch (response.getTag()) {
            case 107:
                // The phone is stored before branching, so every outcome of this tag, including
                // the error dialog, leaves the typed number in the session. Codes 500030, 500031
                // and 500032 all lead to the same activation layer.
                UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                if ("500030".equals(response.getMessage().getCode())) {
                    AppGuiManager.getInstance().showLayer(new ActiveAccountGuestLayer(getContext()));
                } else if ("500031".equals(response.getMessage().getCode())) {
                    AppGuiManager.getInstance().showLayer(new ActiveAccountGuestLayer(getContext()));
                } else if ("500032".equals(response.getMessage().getCode())) {
                    AppGuiManager.getInstance().showLayer(new ActiveAccountGuestLayer(getContext()));
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String right = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, response.getMessage().getMessage(), right, this);
                    // Tag -1 falls to the final branch of onDialogResult, together with -2.
                    dialog.tag = -1;
                    dialog.show();
                }
                break;
            case 122:
                // Code 500063: the reply's data is parsed into ModelCheckPhone and stored
                // statically, so onDialogResult can later copy that account's Mobo id and name
                // into the session.
                if ("500063".equals(response.getMessage().getCode())) {
                    ActivePhoneInvalidLayer.accountData = response.getMessage().getDataObject(ModelCheckPhone.class);
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    String phoneNumber = phoneInput.getText().toString();
                    String title = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_title"));
                    String left = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_left_button"));
                    String right = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_right_button"));
                    String moboId = getResources().getString(ResourceHelper.getStringId("LayerGuestInputPhone_MoboId"));
                    String contentFormat = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account"));
                    // The same session phone number fills both placeholders of the format string.
                    String content = String.format(contentFormat, UserSession.getInstance().getPhoneNumber(), UserSession.getInstance().getPhoneNumber());
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, right, left, this);
                    // Bolded spans are the typed number, the current user id, the right button
                    // label and the Mobo id label. Bolding is skipped when the dialog has no
                    // message view.
                    String[] boldTexts = new String[4];
                    boldTexts[0] = phoneNumber;
                    boldTexts[1] = UserSession.getInstance().getUserId();
                    boldTexts[2] = right;
                    boldTexts[3] = moboId;
                    if (dialog.messageView != null)
                        bold(dialog.messageView, boldTexts);
                    // Tag 0 makes onDialogResult ask for a second confirmation before switching.
                    dialog.tag = 0;
                    dialog.show();
                } else if ("500064".equals(response.getMessage().getCode())) {
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    AppGuiManager.getInstance().showLayer(new ActiveAccountGuestLayer(getContext()));
                } else if ("500062".equals(response.getMessage().getCode())) {
                    // Code 500062 also stores the account data, but its tag 3 dialog switches
                    // directly and keeps the current access token.
                    ActivePhoneInvalidLayer.accountData = response.getMessage().getDataObject(ModelCheckPhone.class);
                    UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String right = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_left_button"));
                    String left = getResources().getString(ResourceHelper.getStringId("LayerActivePhoneInvalid_dialog_change_account_button_left"));
                    String contentFormat = getResources().getString(ResourceHelper.getStringId("error_dialog_map_account"));
                    String content = String.format(contentFormat, UserSession.getInstance().getPhoneNumber());
                    // The labels are passed here as (left, right), whereas the 500063 dialog
                    // passes (right, left).
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, left, right, this);
                    dialog.tag = 3;
                    dialog.show();
                } else {
                    String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
                    String right = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
                    MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, response.getMessage().getMessage(), right, this);
                    // Tag -2 shares the fallback branch of onDialogResult with -1.
                    dialog.tag = -2;
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogResult(MessageDialog dialog, int result, int buttonId) {
        // Branches on the tag set in checkResponse. Any tag other than 0, 2 and 3, including the
        // -1 and -2 error dialogs, reaches the final else.
        if (dialog.tag == 0) {
            // Only buttonId 1 continues. Any other button on this dialog does nothing here.
            if (buttonId == 1) {
                // Ask to confirm switching to the account that owns this phone
                String title = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_title"));
                String left = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_left_button"));
                String right = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_right_button"));
                String contentFormat = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account_confirm"));
                // The first placeholder gets the session phone and the second the current user id.
                String content = String.format(contentFormat, UserSession.getInstance().getPhoneNumber(), UserSession.getInstance().getUserId());
                MessageDialog warning = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, left, right, this);
                bold(warning.messageView, UserSession.getInstance().getPhoneNumber());
                // Tag 2 routes the answer back into the next branch of this method.
                warning.tag = 2;
                warning.show();
            }
        } else if (dialog.tag == 2) {
            if (buttonId == 0) {
                // Declining only flags that the phone be restored on close; the session is left
                // untouched.
                AppUtils.restorePhoneOnClose = true;
            } else {
                // Clear account
                AppUtils.clearData();

                // After the clear, the account is flagged as changed before the owner's details
                // are copied from accountData.
                UserSession.getInstance().setAccountChanged(true);
                if (ActivePhoneInvalidLayer.accountData != null) {
                    // An empty or null Mobo id keeps the current user id. A null full name becomes
                    // an empty string, so the session gets no null name from here.
                    if (ActivePhoneInvalidLayer.accountData.getMoboId() != null && !"".equals(ActivePhoneInvalidLayer.accountData.getMoboId()))
                        UserSession.getInstance().setUserId(ActivePhoneInvalidLayer.accountData.getMoboId());
                    if (ActivePhoneInvalidLayer.accountData.getFullname() == null)
                        ActivePhoneInvalidLayer.accountData.setFullname("");
                    UserSession.getInstance().setFullname(ActivePhoneInvalidLayer.accountData.getFullname());
                }
                // Persists the switched session before the welcome layer is built.
                UserSession.getInstance().saveToPreferences();

                try {
                    // The outer try covers creating and showing WelcomeView. The inner try keeps a
                    // failing or null logout listener (the NullPointerException is caught) from
                    // escaping after the welcome layer is already showing.
                    WelcomeView layer = new WelcomeView(getContext());
                    AppGuiManager.getInstance().showLayer(layer);
                    MoboSDK.getInstance().setIsShowLoginForm(false);
                    try {
                    	MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (dialog.tag == 3) {
            // Only buttonId 1 switches. Unlike tag 2, the access token survives the clear and
            // auto-login is turned on.
            if (buttonId == 1) {
                // Keep the session token across clearing the data
                String sessionTokenRecover = UserSession.getInstance().getAccessToken();

                // Clear account
                AppUtils.clearData();

                // Save account
                UserSession.getInstance().setAccessToken(sessionTokenRecover);
                UserSession.getInstance().setAutoLogin(true);
                UserSession.getInstance().setAccountChanged(true);
                if (ActivePhoneInvalidLayer.accountData != null) {
                    if (ActivePhoneInvalidLayer.accountData.getMoboId() != null && !"".equals(ActivePhoneInvalidLayer.accountData.getMoboId()))
                        UserSession.getInstance().setUserId(ActivePhoneInvalidLayer.accountData.getMoboId());
                    if (ActivePhoneInvalidLayer.accountData.getFullname() == null)
                        ActivePhoneInvalidLayer.accountData.setFullname("");
                    UserSession.getInstance().setFullname(ActivePhoneInvalidLayer.accountData.getFullname());
                }
                UserSession.getInstance().saveToPreferences();

                try {
                    WelcomeView layer = new WelcomeView(getContext());
                    AppGuiManager.getInstance().showLayer(layer);
                    MoboSDK.getInstance().setIsShowLoginForm(false);
                    try {
                    	MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Fallback: buttonId 0 resets to a session with an empty access token that holds the
            // typed phone, savedAccount and savedFullname. Any other button just dismisses the
            // dialog.
            if (buttonId == 0) {
                // Clear account
                AppUtils.clearData();

                // Save account
                UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
                UserSession.getInstance().setUserId(savedAccount);
                UserSession.getInstance().setAccessToken("");
                UserSession.getInstance().setFullname(savedFullname);
                UserSession.getInstance().setAccountChanged(true);
                UserSession.getInstance().saveToPreferences();

                // Unlike the tag 2 and tag 3 paths, the login-form flag is not changed here.
                try {
                    WelcomeView layer = new WelcomeView(getContext());
                    AppGuiManager.getInstance().showLayer(layer);
                    try {
                    	MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Every click first goes through the shared double-click check. A click judged a double
        // click does nothing beyond super.onClick.
        clickLocked = AppUtils.isDoubleClick();
        if (!clickLocked) {
            // Any accepted click turns auto-login off before the specific action runs.
            UserSession.getInstance().setAutoLogin(false);
            if (view.getId() == ResourceHelper.getIdId("layout_select_country_code")) {
                // Opens the country picker as a new layer, constructed with mode 1.
                CountryCodeView countryLayer = new CountryCodeView(MoboSDK.getInstance().getActivity(), 1);
                AppGuiManager.getInstance().showLayer(countryLayer);
            } else if (view.getId() == ResourceHelper.getIdId("welcome_bt_next")) {
                // The selected country's prefix is set on MoboApi before the request is issued.
                MoboApi.setPrefix(CountryInfoHolder.getInstance().getCountry().getPrefix());
                MoboApi.getInstance().checkAccountService(phoneInput.getText().toString(), UserSession.getInstance().getAccessToken(), new ResultListener<String>() {

                    @Override
                    public void onSuccess(String response) {
                        // The reply goes to the layer that is current when it arrives, not
                        // necessarily this one. It is tagged 122 so checkResponse treats it as a
                        // phone check.
                        AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(122, Message.GSON.fromJson(response, Message.class)));
                    }

                    @Override
                    public void onFail(String error) {
                        // Failures are only logged, and the user sees no dialog.
                        SdkLogger.getInstance().error("LayerGuestInputPhone", "Check phone error: " + error);
                    }
                });
            } else if (view.getId() == ResourceHelper.getIdId("change_account")) {
                // Data is cleared before LayerInputPhone is shown and the logout listener runs.
                // The nested try keeps a listener failure from escaping.
                AppUtils.clearData();
                try {
                    LayerInputPhone layer = new LayerInputPhone(getContext());
                    AppGuiManager.getInstance().showLayer(layer);
                    try {
                    	MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == ResourceHelper.getIdId("header_close_imageview")) {
                // Order: the phone captured at construction is restored and the layer closes. Then
                // the session phone is overwritten with the value stored under
                // mobo_sdk_phone_number, so that stored value is what remains.
                UserSession.getInstance().setPhoneNumber(savedPhoneNumber);
                closeButtonPressed();
            	String contactNumber = Preference.getInstance().get("mobo_sdk_phone_number");
    			UserSession.getInstance().setPhoneNumber(contactNumber);
            }
        }
    }

    /**
     * Static view references, shared by all instances and reassigned by each constructor. The text
     * watcher and the click and response handlers all read the latest instance's phone field.
     */
    private static TextView headerText;
    private static TextView changeAccountText;
    private static EditText phoneInput;
    private static Button   nextButton;
}
