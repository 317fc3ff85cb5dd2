/*
 * Runs the account activation screen, where the user enters the PIN sent to their phone, plus a
 * password when the session has none, and handles the server replies. Each click that reaches the
 * server goes through MoboApi: activeAccount, checkMoboActive or sendCodeActive. On success the
 * JSON reply is parsed into a Message and passed, tagged 118, 99 or 107, to whatever layer is
 * current at that moment, and checkResponse picks a dialog from the reply code. Every dialog
 * carries a tag (0, 1, 2 or -1) so that onDialogResult can tell which dialog a button came from.
 * State is shared through the UserSession, NotificationSettings and CountryInfoHolder singletons
 * and through static fields on MessageDialog.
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

import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ErrorPayload;
import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog.DialogListener;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class ActiveAccountLayer extends LayerBase implements
		View.OnClickListener, DialogListener {
	final private String TAG = "LayerActiveAccount";
	private RelativeLayout passwordLayout, activeLinkLayout;
	private EditText passwordEdit, pinEdit;
	private Button nextButton;
	private ImageView closeButton , helpButton;
	private TextView headerText,changePhoneButton,forgetButton;
	private RelativeLayout questionLayout;
	/**
	 * Holds the result of the last double-click check; while it is true, onClick ignores the tap.
	 */
	private boolean busy = false;

	public ActiveAccountLayer(Context context) {
		super(context);
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_active_account"), null);
		addView(parentView);

		// setupViews must run before bindListeners, because bindListeners calls methods on the
		// view fields that setupViews assigns.
		setupViews();
		bindListeners();
	}

	private void bindListeners() {
		nextButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		changePhoneButton.setOnClickListener(this);
		forgetButton.setOnClickListener(this);
		activeLinkLayout.setOnClickListener(this);

	}

	private void setupViews() {
		passwordLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("active_account_password_layout"));
		// A session that already has a password sees no password block; the next-button check
		// relies on this, since password validation only runs while the block is visible.
		if (UserSession.getInstance().hasPassword()) {
			passwordLayout.setVisibility(View.GONE);
		}
		passwordEdit = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
		helpButton = (ImageView) findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
		nextButton = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
		closeButton = (ImageView) findViewById(ResourceHelper.getIdId("header_close_imageview"));
		headerText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header"));
		activeLinkLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("btn_active_link"));

		String headerString = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_next"));
		headerText.setText(headerString);
		bold(headerText, headerString);

		pinEdit = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone0"));
		questionLayout = (RelativeLayout) findViewById(ResourceHelper.getIdId("active_accout_question_text"));
		changePhoneButton=(TextView) findViewById(ResourceHelper.getIdId("well_come_back"));
		String defaultChangePhone = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_change_phone"));
		changePhoneButton.setText(defaultChangePhone);
		forgetButton= (TextView) findViewById(ResourceHelper.getIdId("well_come_forget"));
		String defaultForget = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_title"));
		forgetButton.setText(defaultForget);

		// The format string receives the user ID first and then the phone number, and both values
		// are bolded inside the resulting title.
		String title=String.format(getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_title_mobo")),
				UserSession.getInstance().getUserId(),UserSession.getInstance().getPhoneNumber());
		TextView title2 = (TextView) parentView.findViewById(ResourceHelper.getIdId("well_come_text_header2"));
		title2.setText(title);
		bold(title2, UserSession.getInstance().getUserId(),UserSession.getInstance().getPhoneNumber());

		// A reply stored in the session is replayed here. Its data is read as an ErrorPayload and
		// shown in a tag-2 dialog, the same kind the 500032 reply opens. Before the dialog is
		// built, its content and phone are placed in MessageDialog's static pending fields.
		String lastResponseJson = UserSession.getInstance().popFlash();
		if ((lastResponseJson != null) && !"".equals(lastResponseJson)) {
			ErrorPayload lastErrorPayload = Message.GSON.fromJson(lastResponseJson, Message.class).getDataObject(ErrorPayload.class);

			// A null message becomes the empty string, so the dialog is never given null text.
			String errorMessage = (lastErrorPayload.getMessage() != null && !"".equals(lastErrorPayload.getMessage())) ? lastErrorPayload.getMessage() : "";

			String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_manual_active_title"));
			String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("error_dialog_manual_active_button"));
			MessageDialog.pendingContent = lastErrorPayload.getContent();
			MessageDialog.pendingPhone = lastErrorPayload.getPhone();
			MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, errorMessage, dialogLeftButton, this);
			dialog.tag = 2;
			dialog.show();
		}
		AppGuiManager.getInstance().hideKeyboard();
	}

	/**
	 * The parent's handling always runs first. After that, only tags 118, 99 and 107 are acted on,
	 * and any other tag falls through to default and does nothing.
	 */
	@Override
	public void checkResponse(ServerResponse serverResponse) {
		super.checkResponse(serverResponse);

		switch (serverResponse.getTag()) {
		case 118:
			String activeErrorCode = serverResponse.getMessage().getCode();
			// Activation succeeded: the user is marked active, and chat connects only when
			// both the Me button and the GM flag are on.
			if("500070".equals(activeErrorCode)) {
				UserSession.getInstance().setActive(true);
				if (NotificationSettings.getInstance().isMeButton() && NotificationSettings.getInstance().isGm()) {
					SmartfoxService.connectIfNeeded();
				}
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_active_success_title"));
				String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_active_success_left_button"));
				String dialogRightButton = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_active_success_right_button"));
				String dialogContent = String.format(getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_active_success_content")), UserSession.getInstance().getUserId());
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogContent, dialogLeftButton, dialogRightButton, this);
				// The user ID is bolded in the success text only when the dialog exposes a message
				// view.
				if (dialog.messageView != null) {
					bold(dialog.messageView, UserSession.getInstance().getUserId());
				}
				// Tag 0 marks the two-button success dialog. In onDialogResult, the left button
				// (0) builds a WelcomeLayer and the other button may open the chat popup.
				dialog.tag = 0;
				dialog.show();
			} else {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, serverResponse.getMessage().getMessage(), dialogLeftButton, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;

		case 99:
			String errorCode = serverResponse.getMessage().getCode();
			// Already active on the server side: activation is marked done and this layer
			// closes without showing a dialog.
			if ("500024".equals(errorCode)) {
				UserSession.getInstance().setActive(true);
				if (NotificationSettings.getInstance().isMeButton() && NotificationSettings.getInstance().isGm()) {
					SmartfoxService.connectIfNeeded();
				}
				// The done flag is set before the layer closes, so it is already true when
				// closeButtonPressed runs.
				LayerState.activeAccountDone = true;
				closeButtonPressed();
			} else {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, serverResponse.getMessage().getMessage(), dialogLeftButton, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;
		case 107:
			String errorCodeSendCodeActive = serverResponse.getMessage().getCode();
			// Code 500030 asks the user to confirm resending the PIN, with the session phone
			// number placed in the text. If they confirm, the tag-1 branch of onDialogResult sends
			// the request again, and that reply comes back here as tag 107.
			if ("500030".equals(errorCodeSendCodeActive)) {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_title"));
				String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_left_button"));
				String dialogRightButton = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_right_button"));
				String dialogContent = String.format(getResources().getString(
						ResourceHelper.getStringId("LayerActiveAccount_dialog_resend_pin_content")), UserSession
						.getInstance().getPhoneNumber());
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, dialogContent,
						dialogLeftButton, dialogRightButton, this);
				dialog.tag = 1;
				dialog.show();
			} else if ("500032".equals(errorCodeSendCodeActive)) {
				ErrorPayload errorPayload = serverResponse.getMessage().getDataObject(ErrorPayload.class);

				String error = (errorPayload.getMessage() != null && !"".equals(errorPayload.getMessage())) ? errorPayload
						.getMessage() : "";
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_self_active_title"));
				String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_self_active_button"));
				MessageDialog.pendingContent = errorPayload.getContent();
				MessageDialog.pendingPhone = errorPayload.getPhone();
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, error, dialogLeftButton,
						this);
				dialog.tag = 2;
				dialog.show();
			} else {
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String dialogLeftButton = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, serverResponse.getMessage().getMessage(), dialogLeftButton, this);
				dialog.tag = -1;
				dialog.show();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The dialog tag selects the branch. Dialogs with tag 2 or -1 match neither branch, so their
	 * buttons do nothing here beyond what the dialog does itself.
	 */
	@Override
	public void onDialogResult(MessageDialog dialog, int reqCode,
			int resultButton) {
		if (dialog.tag == 0) {
			if (resultButton == 0) {
				new WelcomeLayer(this.getContext());
			} else {
				// The chat popup opens in mode 1 only while the Me button setting is on; otherwise
				// this button has no effect.
				if (NotificationSettings.getInstance().isMeButton()) {
					AppGuiManager.getInstance().showLayer(new ChatPopupView(this.getContext(), 1));
				}
			}
		} else if (dialog.tag == 1) {
			// Button 0 only dismisses the dialog. Any other button resends the activation code
			// using the session's phone number and access token.
			if (resultButton == 0) {
				dialog.dismiss();
			} else {
				String phone = UserSession.getInstance().getPhoneNumber();
				String token = UserSession.getInstance().getAccessToken();

				MoboApi.getInstance().sendCodeActive(phone, token,
						new ResultListener<String>() {

							@Override
							public void onSuccess(String obj) {

								// The reply is handed to the layer that is current when it
								// arrives, which need not be this one, tagged 107 like the
								// forget-link path.
								AppGuiManager
										.getInstance()
										.getCurrentLayer()
										.checkResponse(
												new ServerResponse(
														107,
														Message.GSON.fromJson(
																obj,
																Message.class)));

							}

							@Override
							public void onFail(String message) {
								// A transport failure is only logged. No dialog appears and the
								// screen stays as it was.
								SdkLogger
										.getInstance()
										.error(TAG, "Send code active error: " + message);

							}
						});
			}
		}

	}

	/**
	 * The parent handler runs before the double-click check, so it sees every tap, including the
	 * ones this method then ignores.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		busy = AppUtils.isDoubleClick();
		if (!busy) {
			// The activation link is matched by resource ID, as are the change-phone, forget and
			// close views. The help and next buttons are matched by object reference.
			if (v.getId() == ResourceHelper.getIdId("btn_active_link")) {
				String phone = UserSession.getInstance().getPhoneNumber();
				String token = UserSession.getInstance().getAccessToken();
				// Asks the server whether this phone is already activated. The reply comes back as
				// tag 99, where code 500024 marks the account active and closes the layer.
				MoboApi.getInstance().checkMoboActive(phone,
						token, new ResultListener<String>() {

							@Override
							public void onSuccess(String obj) {
								AppGuiManager
										.getInstance()
										.getCurrentLayer()
										.checkResponse(
												new ServerResponse(
														99,
														Message.GSON.fromJson(
																obj,
																Message.class)));
							}

							@Override
							public void onFail(String message) {
								SdkLogger
										.getInstance()
										.error(TAG, "check mobo active error: " + message);
							}
						});
			} else {
				if (v == helpButton) {
					// Each tap on help switches the question panel between shown and hidden.
					if (questionLayout.getVisibility() == View.GONE) {
						questionLayout.setVisibility(View.VISIBLE);
					} else {
						questionLayout.setVisibility(View.GONE);
					}
				} else if (v == nextButton) {
					String dialogTitle = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
					String buttonLabel = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
					// The PIN check comes first. For example, an empty PIN together with an
					// invalid password shows only the empty-PIN message and never reaches the
					// password check.
					if ("".equals(pinEdit.getText().toString())) {
						String error = MoboSDK.getInstance().getActivity().getResources()
								.getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_pin_empty"));
						AppGuiManager.getInstance().showOKDialog(error, dialogTitle, buttonLabel);
					} else if (passwordLayout.getVisibility() != View.GONE
							&& !AppUtils.isValidPassword(passwordEdit.getText()
									.toString())) {
						// The error text starts as the country's password message and switches to
						// error_pass only when no password pattern is set; an empty result shows no
						// dialog, so the tap is dropped silently.
						String error = CountryInfoHolder
								.getInstance().getMessagePassword();
						if (TextUtils.isEmpty(CountryInfoHolder
								.getInstance().getPregPassword())) {
							error = MoboSDK
									.getInstance()
									.getActivity()
									.getResources()
									.getString(
											ResourceHelper
													.getStringId("error_pass"));
						}
						if (!TextUtils.isEmpty(error)) {
							AppGuiManager.getInstance().showOKDialog(error,
									dialogTitle, buttonLabel);
						}
					} else {
							// The password text is sent even when the password block is hidden, in
							// which case it is whatever the field holds. The reply is dispatched
							// as tag 118.
							MoboApi.getInstance().activeAccount(UserSession
								.getInstance().getUserId(), pinEdit.getText().toString(), passwordEdit
								.getText().toString(), UserSession
								.getInstance().getAccessToken(),
								new ResultListener<String>() {

									@Override
									public void onSuccess(String obj) {
										AppGuiManager
												.getInstance()
												.getCurrentLayer()
												.checkResponse(
														new ServerResponse(
																118,
																Message.GSON
																		.fromJson(
																				obj,
																				Message.class)));
									}

									@Override
									public void onFail(String message) {
										// A failed request is only logged, and the user gets no
										// feedback on screen.
										SdkLogger
												.getInstance()
												.error(TAG, "Active account error: " + message);
									}
								});

					}
				} else if (v.getId() == ResourceHelper
						.getIdId("well_come_back")) {
					// show change phone layer
					UserSession.getInstance().setAutoLogin(false);
					// Auto-login is turned off before the phone-entry layer is shown.
					AppGuiManager.getInstance().showLayer(
							new PhoneActivationLayer(getContext()));

				} else if (v.getId() == ResourceHelper
						.getIdId("well_come_forget")) {
					// resend the activation code
					String phone = UserSession.getInstance().getPhoneNumber();
					String token = UserSession.getInstance()
							.getAccessToken();
					MoboApi.getInstance().sendCodeActive(phone, token,
							new ResultListener<String>() {

								@Override
								public void onSuccess(String obj) {

									AppGuiManager
											.getInstance()
											.getCurrentLayer()
											.checkResponse(
													new ServerResponse(
															107,
															Message.GSON
																	.fromJson(
																			obj,
																			Message.class)));

								}

								@Override
								public void onFail(String message) {
									SdkLogger
											.getInstance()
											.error(TAG, "Send code active error: " + message);

								}
							});
				} else if (v.getId() == ResourceHelper
						.getIdId("header_close_imageview")) {
					// After the layer closes, the session phone number is reset to the value
					// stored under mobo_sdk_phone_number.
					closeButtonPressed();

					String phone = Preference.getInstance().get(
							"mobo_sdk_phone_number");
					UserSession.getInstance().setPhoneNumber(phone);
				}
			}
		}
	}
}
