/*
 * Runs the account-activation screen for a guest session. It inflates the layout and hides
 * password entry when the session already has a password. If a pending JSON error is stored, it
 * shows it once as a dialog. Each button calls a MoboApi endpoint asynchronously, and each success
 * callback wraps the JSON reply in a ServerResponse with a numeric tag: 99 for the link check, 107
 * for a PIN resend and 118 for activation. That response goes to whichever layer is current, and
 * its checkResponse branches on the tag and on the server's code string. Dialog choices return
 * through onDialogResult, keyed by the tag set on each MessageDialog, while shared state lives in
 * singletons such as UserSession and NotificationSettings.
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

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ErrorPayload;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Acts as the click listener for its own buttons and as the listener for every MessageDialog it
 * opens, so both kinds of input end up in this class.
 */
public class ActiveAccountGuestLayer extends LayerBase implements View.OnClickListener, MessageDialog.DialogListener {
	private EditText passwordEdit;
	private ImageView helpButton;
	private TextView changePhoneText;
	private TextView forgetText;
	private EditText pinEdit;
	private Button nextButton;
	private ImageView closeButton;
	private TextView headerText;
	private RelativeLayout activeLinkLayout;
	/**
	 * Its visibility is the switch that later decides whether the password field is validated when
	 * the next button is pressed.
	 */
	RelativeLayout passwordLayout;
	private RelativeLayout questionLayout;
	private final String TAG = "LayerActiveAccountGuest";
	/**
	 * Holds only the latest double-click check, and it is read only inside the same onClick call.
	 */
	private boolean clickLocked = false;

	/**
	 * The layout must be inflated and added before initViews, because findViewById searches this
	 * layer's children. Listeners are bound afterwards because the view fields are null until
	 * initViews runs.
	 */
	public ActiveAccountGuestLayer(Context context) {
		super(context);
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_active_account"), null);
		this.addView(parentView);
		initViews();
		bindClickListeners();
	}

	private void bindClickListeners() {
		nextButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		changePhoneText.setOnClickListener(this);
		forgetText.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		activeLinkLayout.setOnClickListener(this);
	}

	private void initViews() {
		passwordLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("active_account_password_layout"));
		// When the session already has a password, the whole password block is hidden. The
		// next-button handler then skips password validation.
		if(UserSession.getInstance().hasPassword()){
			passwordLayout.setVisibility(GONE);
		}
		
		passwordEdit = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
		helpButton = (ImageView) findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
		nextButton = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
		closeButton = (ImageView) findViewById(ResourceHelper.getIdId("header_close_imageview"));
		headerText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header"));
		activeLinkLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("btn_active_link"));

		String headerstring = getResources().getString(ResourceHelper.getStringId("LayerGuestInputPhone_active_account"));
		headerText.setText(headerstring);
		bold(headerText, headerstring);

		pinEdit = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone0"));
		questionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("active_accout_question_text"));

		changePhoneText = (TextView) findViewById(ResourceHelper.getIdId("well_come_back"));
		String changePhoneTitle = getResources().getString(ResourceHelper.getStringId("LayerGuestInputPhone_change_phone"));
		changePhoneText.setText(changePhoneTitle);

		forgetText = (TextView) findViewById(ResourceHelper.getIdId("well_come_forget"));
		String forgetTitle = getResources().getString(ResourceHelper.getStringId("LayerGuestInputPhone_dialog_resend_pin_title"));
		forgetText.setText(forgetTitle);

		// The format string receives the user id and then the phone number, and the same two
		// values are passed to bold in that order.
		String header2 =
						String.format(getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_title_mobo")), UserSession.getInstance().getUserId(), UserSession.getInstance()
										.getPhoneNumber());
		TextView header2View = (TextView) parentView.findViewById(ResourceHelper.getIdId("well_come_text_header2"));
		header2View.setText(header2);
		bold(header2View, UserSession.getInstance().getUserId(), UserSession.getInstance().getPhoneNumber());

		// A non-empty stored JSON message is parsed into an ErrorPayload and shown as a
		// manual-activation dialog as soon as the layer is built.
		String jsonStr = UserSession.getInstance().popFlash();
		if (jsonStr != null && !"".equals(jsonStr)) {
			Message msg = Message.GSON.fromJson(jsonStr, Message.class);
			ErrorPayload payload = msg.getDataObject(ErrorPayload.class);
			String messageString = null;
			// A null or empty server message is turned into an empty string, so the dialog always
			// gets a non-null body.
			if (payload.getMessage() != null && !"".equals(payload.getMessage())) {
				messageString = payload.getMessage();
			} else {
				messageString = "";
			}

			String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_manual_active_title"));
			String dialogContent = getResources().getString(ResourceHelper.getStringId("error_dialog_manual_active_button"));
			// The payload's content and phone are placed in static MessageDialog fields rather
			// than passed to the constructor, so they are set before the dialog is created.
			MessageDialog.pendingContent = payload.getContent();
			MessageDialog.pendingPhone = payload.getPhone();
			MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, messageString, dialogContent, this);
			// Tag 2 has no branch in onDialogResult, so a choice made in this dialog triggers
			// nothing in this layer.
			dialog.tag = 2;
			dialog.show();
		}
		
		// Fonts are applied last so they reach every view, including those whose text was set
		// above.
		AppUtils.applyFontToViews(parentView);
	}

	@Override
	public void checkResponse(ServerResponse mess) {
		super.checkResponse(mess);
		switch (mess.getTag()) {
		// Reply to the active-link check. Code 500024 marks the session active, may start chat,
		// and closes the layer; any other code shows the server message in a plain error dialog.
		case 99: {
			Message error = mess.getMessage();
			if ("500024".equals(error.getCode())) {
				UserSession.getInstance().setActive(true);
				// The chat connection is attempted only when both notification flags are on.
				if (NotificationSettings.getInstance().isMeButton() && NotificationSettings.getInstance().isGm()) {
					SmartfoxService.connectIfNeeded();
				}
				
				LayerState.activeAccountDone = true;
				
				closeButtonPressed();
			} else {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogContent = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, error.getMessage(), dialogContent, this);
				// Tag -1 matches no branch in onDialogResult, so this dialog only displays the
				// error.
				dialog.tag = -1;
				dialog.show();
			}
			break;
		}
		// Reply to a PIN resend. Code 500030 asks for confirmation with two buttons (tag 1),
		// 500032 shows the self-activation dialog (tag 2), and any other code shows a generic
		// error.
		case 107: {
			Message error = mess.getMessage();
			String code = error.getCode();
			if ("500030".equals(code)) {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_title"));
				String dialogLeftButtonTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_left_button"));
				String dialogRightButtonTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_right_button"));
				String content = String.format(getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_content")), UserSession.getInstance().getPhoneNumber());
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, content, dialogLeftButtonTitle, dialogRightButtonTitle, this);
				dialog.tag = 1;
				dialog.show();
			} else if ("500032".equals(code)) {
				ErrorPayload payload = error.getDataObject(ErrorPayload.class);
				String messageString = null;
				if (payload.getMessage() != null && !"".equals(payload.getMessage())) {
					messageString = payload.getMessage();
				} else {
					messageString = "";
				}
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_self_active_title"));
				String dialogContent = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_self_active_button"));
				MessageDialog.pendingContent = payload.getContent();
				MessageDialog.pendingPhone = payload.getPhone();
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, messageString, dialogContent, this);
				dialog.tag = 2;
				dialog.show();
			} else {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogContent = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, error.getMessage(), dialogContent, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;
		}
		// Reply to the activate request. Code 500070 marks the session active and then fetches the
		// user level to choose the next screen.
		case 118: {
			Message error = mess.getMessage();
			String code = error.getCode();
			if ("500070".equals(code)) {
				UserSession.getInstance().setActive(true);
				if (NotificationSettings.getInstance().isMeButton() && NotificationSettings.getInstance().isGm()) {
					SmartfoxService.connectIfNeeded();
				}
				// Level lookup is asynchronous. On failure the waiting dialog is hidden and the
				// welcome layer is shown, so the user is not left on this screen.
				MoboApi.getInstance().checkLevel(UserSession.getInstance().getAccessToken(), new ResultListener<String>() {

					@Override
					public void onFail(String error) {
						AppUtils.hideWatingDialog();
						new WelcomeLayer(MoboSDK.getInstance().getActivity());
					}

					@Override
					public void onSuccess(String obj) {
						Message msg = Message.fromJson(obj, Message.class);
						ModelAuthorizeFacebook authorizeModel = msg.getDataObject(ModelAuthorizeFacebook.class);
						// The level is written to both singletons and then read back from
						// UserLevel for routing. For example, level 1 with the me-button on opens
						// ChatPopupView on tab 1, level 1 with it off shows WelcomeLayer, and
						// level 3 shows WelcomeLayer.
						UserSession.getInstance().setLevel(authorizeModel.getLevel());
						UserLevel.getInstance().setLevel(authorizeModel.getLevel());
						// A level below 2 goes to the chat tab (1), but only when the
						// me-button is enabled. Otherwise the welcome layer is shown.
						if (UserLevel.getInstance().getLevel() < 2 && NotificationSettings.getInstance().isMeButton()) {
							AppGuiManager.getInstance().showLayer(new ChatPopupView(MoboSDK.getInstance().getActivity(), 1));
						} else {
							new WelcomeLayer(MoboSDK.getInstance().getActivity());
						}
					}
				});
			} else {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogContent = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, error.getMessage(), dialogContent, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;
		}
		default:
			// Other tags are handled only by the superclass call above.
			break;
		}
	}

	@Override
	public void onDialogResult(MessageDialog dialog, int requestCode, int value) {
		if (dialog.tag == 0) {
			if (value == 0) {
				new WelcomeLayer(getContext());
			} else {
				// A non-zero value while the me-button is off does nothing at all.
				if (NotificationSettings.getInstance().isMeButton()) {
					AppGuiManager.getInstance().showLayer(new ChatPopupView(getContext(), 1));
				}
			}
		} else if (dialog.tag == 1) {
			// For the resend confirmation, value 0 only closes the dialog. Any other value resends
			// the PIN, and its 107 reply can reopen this same dialog if the server again answers
			// 500030.
			if (value == 0) {
				dialog.dismiss();
			} else {
				String tempPhoneNumber = UserSession.getInstance().getPhoneNumber();
				String token = UserSession.getInstance().getAccessToken();
				MoboApi.getInstance().sendCodeActive(tempPhoneNumber, token, new ResultListener<String>() {

					@Override
					public void onFail(String error) {
						SdkLogger.getInstance().error(TAG, "Send code active error: " + error);
					}

					@Override
					public void onSuccess(String obj) {
						// The reply goes to the current layer at the time the call returns, which
						// may no longer be this one if the user has navigated away.
						AppGuiManager.getInstance().getCurrentLayer()
										.checkResponse(new ServerResponse(107, Message.GSON.fromJson(obj, Message.class)));
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// When the click counts as a double click, the whole click is ignored.
		clickLocked = AppUtils.isDoubleClick();
		if (!clickLocked) {
			// This button is matched by resource id, while the others below are matched by field
			// identity.
			if (v.getId() == ResourceHelper.getIdId("btn_active_link")) {
				String tempPhoneNumber = UserSession.getInstance().getPhoneNumber();
				String token = UserSession.getInstance().getAccessToken();
				MoboApi.getInstance().checkMoboActive(tempPhoneNumber, token, new ResultListener<String>() {

					@Override
					public void onFail(String error) {
						SdkLogger.getInstance().error(TAG, "check mobo active error: " + error);
					}

					@Override
					public void onSuccess(String obj) {
						AppGuiManager.getInstance().getCurrentLayer()
										.checkResponse(new ServerResponse(99, Message.GSON.fromJson(obj, Message.class)));
					}
				});
			} else if (v == helpButton) {
				// The help button toggles the question panel between shown and hidden.
				if (questionLayout.getVisibility() == GONE) {
					questionLayout.setVisibility(VISIBLE);
				} else {
					questionLayout.setVisibility(GONE);
				}
			} else if (v == closeButton) {
				// Closing restores the phone number saved in preferences, replacing any number set
				// on the session during this flow.
				closeButtonPressed();
				String phoneNumber = Preference.getInstance().get("mobo_sdk_phone_number");
				UserSession.getInstance().setPhoneNumber(phoneNumber);
			} else if (v == nextButton) {
				String dialogTitle = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogButton = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				// Checks run in order. An empty PIN is reported first. The password is checked
				// only while its block is visible. Only when both pass is the activation sent; for
				// example, PIN "1234" with the block hidden goes straight to the API.
				if ("".equals(pinEdit.getText().toString())) {
					String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_pin_empty"));
					AppGuiManager.getInstance().showOKDialog(title, dialogTitle, dialogButton);
				} else if(passwordLayout.getVisibility() != GONE && !AppUtils.isValidPassword(passwordEdit.getText().toString())){
					// The country-specific password message is used by default. If the country
					// pattern is empty, the generic password error is used instead, and if the
					// chosen text is empty, no dialog appears.
					String title = CountryInfoHolder.getInstance().getMessagePassword();
					if(TextUtils.isEmpty(CountryInfoHolder.getInstance().getPregPassword())) title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_pass"));
					if(!TextUtils.isEmpty(title)){
						AppGuiManager.getInstance().showOKDialog(title, dialogTitle, dialogButton);	
					}
				} else {
					// The password field's text is sent even when its block is hidden. The reply
					// is routed as tag 118.
					MoboApi.getInstance().activeAccount(UserSession.getInstance().getUserId(), pinEdit.getText().toString(), passwordEdit.getText().toString(), UserSession.getInstance().getAccessToken(),
									new ResultListener<String>() {

										@Override
										public void onFail(String error) {
											SdkLogger.getInstance().error(TAG, "Active account error: " + error);
										}

										@Override
										public void onSuccess(String obj) {
											AppGuiManager.getInstance().getCurrentLayer()
															.checkResponse(new ServerResponse(118, Message.GSON.fromJson(obj, Message.class)));
										}
									});
				}
			} else if (v.getId() == ResourceHelper.getIdId("well_come_back")) {
				// Changing the phone marks the session inactive and restores the saved phone
				// number before returning to phone entry.
				UserSession.getInstance().setActive(false);
				String phoneNumber = Preference.getInstance().get("mobo_sdk_phone_number");
				UserSession.getInstance().setPhoneNumber(phoneNumber);
				AppGuiManager.getInstance().showLayer(new PhoneActivationLayer(getContext()));
			} else if (v.getId() == ResourceHelper.getIdId("well_come_forget")) {
				String tempPhoneNumber = UserSession.getInstance().getPhoneNumber();
				String token = UserSession.getInstance().getAccessToken();
				// Uses the same resend call as the confirmation dialog, so its reply follows the
				// tag 107 branches in checkResponse.
				MoboApi.getInstance().sendCodeActive(tempPhoneNumber, token, new ResultListener<String>() {

					@Override
					public void onFail(String error) {
						SdkLogger.getInstance().error(TAG, "Send code active error: " + error);
					}

					@Override
					public void onSuccess(String obj) {
						AppGuiManager.getInstance().getCurrentLayer()
										.checkResponse(new ServerResponse(107, Message.GSON.fromJson(obj, Message.class)));
					}
				});
			}
		}
	}

}
