/*
 * Shows a screen layer where the user types another phone number when the session's current one is
 * rejected, and then acts on the server's answer. The constructor inflates the layout, fills its
 * texts from UserSession and CountryInfoHolder, and wires the click and text listeners. Tapping
 * next sends the number to MoboApi.checkAccountService. The success callback wraps the JSON in a
 * ServerResponse tagged 122 and passes it to the current layer's checkResponse, which opens a
 * MessageDialog with tag 0, 3 or -2, or moves on to ActiveAccountLayer. onDialogResult reads the
 * dialog's tag and button to reopen this layer, ask for confirmation with tag 2, or switch the
 * stored account and return to WelcomeView.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import vn.lanbevan.mobo.view.uis.ViewFeedImage;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class ActivePhoneInvalidLayer extends LayerBase implements
		MessageDialog.DialogListener {
	/**
	 * Static, so every instance shares it. checkResponse sets it in its two dialog branches and
	 * the tag 2 and 3 switches read it. It keeps its value until the next check overwrites it, and
	 * only null is guarded.
	 */
	public static ModelCheckPhone accountData;
	private ImageView clearButton;
	private EditText phoneInput;
	private Button nextButton;
	private LinearLayout changeAccountLayout;
	private RelativeLayout countryCodeLayout;
	private TextView countryCodeText;
	private ViewFeedImage countryAvatar;
	/**
	 * Holds the result of AppUtils.isDoubleClick for the latest click. A click for which it is
	 * true does nothing beyond super.onClick.
	 */
	private boolean processing = false;
	private TextView headerText;
	private ImageView closeImage;
	
	/**
	 * The layout must be inflated and added before bindViews, because bindViews looks views up
	 * through both findViewById on this layer and parentView.
	 */
	public ActivePhoneInvalidLayer(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		parentView = inflater.inflate(ResourceHelper.getLayoutId("sdk_mobo_active_phone_invalid"), null);
		addView(parentView);
		bindViews();
		setupListeners();
	}
	
	private void setupListeners() {
		nextButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		changeAccountLayout.setOnClickListener(this);
		closeImage.setOnClickListener(this);
		// Only afterTextChanged does work. Typing "0" shows the clear icon, and clearing sets the
		// text to "", which fires this watcher again and hides the icon.
		phoneInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void bindViews() {
		// headerText is reused for three different TextViews, so only the last lookup,
		// well_come_text_header2, remains in the field.
		headerText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header"));
		bold(headerText, headerText.getText().toString());
		headerText = (TextView) findViewById(ResourceHelper.getIdId("textView1"));
		// The string resource is a format pattern that receives the session's phone number; the
		// next header receives the user id instead, and that id is then bolded inside it.
		headerText.setText(String.format(getResources().getString(ResourceHelper.getStringId("LayerActivePhoneInvalid_phone_number_used")), UserSession.getInstance().getPhoneNumber()));
		headerText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header2"));
		headerText.setText(String.format(getResources().getString(ResourceHelper.getStringId("LayerActivePhoneInvalid_other_phone_number")), UserSession.getInstance().getUserId()));
		bold(headerText, UserSession.getInstance().getUserId());
		phoneInput = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
		clearButton = (ImageView) findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
		nextButton = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
		changeAccountLayout = (LinearLayout) findViewById(ResourceHelper.getIdId("active_phone_invalid_login"));
		closeImage = (ImageView) findViewById(ResourceHelper.getIdId("header_close_imageview"));
		countryAvatar = (ViewFeedImage) parentView.findViewById(ResourceHelper.getIdId("img_contry_avatar_select_code"));
		countryCodeText = (TextView) parentView.findViewById(ResourceHelper.getIdId("tv_select_country_code"));
		countryCodeLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_select_country_code"));
		// The listener is attached even when the layout is hidden below. onClick matches this view
		// by resource id, not by field.
		countryCodeLayout.setOnClickListener(this);
		// Only visibility depends on this option: the flag and prefix text are still filled, and
		// next still sends the held prefix to MoboApi.
		if(!AppGuiManager.getInstance().isPrefixCountryCodeOn()) {
			countryCodeLayout.setVisibility(GONE);
		}
		countryAvatar.setImageUrl(CountryInfoHolder.getInstance().getCountry().getAvatar());
		countryCodeText.setText("(+" + CountryInfoHolder.getInstance().getCountry().getPrefix() + ")");
		AppUtils.applyFontToViews(parentView);
	}

	@Override
	public void checkResponse(ServerResponse serverResponse) {
		super.checkResponse(serverResponse);
		// The base class already reported a missing response
		if (serverResponse == null || serverResponse.getMessage() == null) {
			return;
		}
		MessageDialog dialog = null;
		String title = "";
		String leftText = "";
		String rightText = "";
		String content = "";

		// Only tag 122 is handled here; any other tag falls to default after the base class has
		// seen it.
		switch (serverResponse.getTag()) {
		case 122:
			String code = serverResponse.getMessage().getCode();
			// This branch stores the server's account data and the typed number, then opens a
			// two-button dialog with tag 0, whose button 0 reopens this layer and whose other
			// button asks to confirm the switch.
			if ("500063".equals(code)) {
				accountData = serverResponse.getMessage().getDataObject(ModelCheckPhone.class);
				UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
				title = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_title"));
				leftText = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_left_button"));
				rightText = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_right_button"));
				content = String.format(getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account")), UserSession.getInstance().getPhoneNumber(), UserSession.getInstance().getPhoneNumber());
				dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, rightText, leftText, this);
				String[] strings = {UserSession.getInstance().getPhoneNumber(), UserSession.getInstance().getUserId(), "Nhập SĐT Khác", "MoboID"};
				// Bolding runs only when the dialog has a messageView; the array holds the phone,
				// the user id and two literal labels to emphasise.
				if (dialog.messageView != null) {
					bold(dialog.messageView, strings);
				}
				dialog.tag = 0;
				dialog.show();
			} else if ("500064".equals(code)) {
				UserSession.getInstance().setFullname("");
				UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
				UserSession.getInstance().saveToPreferences();
				AppGuiManager.getInstance().showLayer(new ActiveAccountLayer(getContext()));
			} else if ("500062".equals(code)) {
				accountData = serverResponse.getMessage().getDataObject(ModelCheckPhone.class);
				UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
				title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				leftText = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_left_button"));
				rightText = getResources().getString(ResourceHelper.getStringId("LayerActivePhoneInvalid_dialog_change_account_button_left"));
				content = String.format(getResources().getString(ResourceHelper.getStringId("error_dialog_map_account")), UserSession.getInstance().getPhoneNumber());
				dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, rightText, leftText, this);
				dialog.tag = 3;
				dialog.show();
			} else {
				title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				rightText = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				content = serverResponse.getMessage().getMessage();
				dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, rightText, this);
				dialog.tag = -2;
				dialog.show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDialogResult(MessageDialog dialog, int tag, int button) {
		// Branches on the dialog's tag field, not on the tag parameter.
		if (dialog.tag == 0) {
			if (button == 0) {
				AppGuiManager.getInstance().showLayer(new ActivePhoneInvalidLayer(getContext()));
			} else {
				String title = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_title"));
				String leftText = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_left_button"));
				String rightText = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_right_button"));
				String content = String.format(getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account_confirm")), UserSession.getInstance().getPhoneNumber(), UserSession.getInstance().getUserId());
				MessageDialog dialog1 = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, leftText, rightText, this);
				// Unlike the tag 0 dialog in checkResponse, messageView is bolded here without a
				// null check.
				bold(dialog1.messageView, UserSession.getInstance().getPhoneNumber());
				dialog1.tag = 2;
				dialog1.show();
			}
		} else if(dialog.tag == 2) {
			// Any button other than 0 confirms. Unlike the tag 3 path, the access token is not
			// kept and auto-login is not set.
			if (button != 0) {
				AppUtils.clearData();
				UserSession.getInstance().setAccountChanged(true);
				// accountData is null if no check has stored it in this process; then no id or
				// name is copied and only the cleared session is saved.
				if (accountData != null) {
					if (accountData.getMoboId() != null
							&& !"".equals(accountData.getMoboId())) {
						UserSession.getInstance().setUserId(accountData.getMoboId());
					}

					if (accountData.getFullname() != null
							&& !"".equals(accountData.getFullname())) {
						UserSession.getInstance().setFullname(accountData.getFullname());
					}
				}
				UserSession.getInstance().saveToPreferences();
				// The outer catch logs a failure to show WelcomeView. The inner try keeps an
				// exception from the host's logout callback from reaching it, so that exception is
				// only printed.
				try {
					AppGuiManager.getInstance().showLayer(
							new WelcomeView(getContext()));
					// Order here: WelcomeView is shown first, then the login-form flag is cleared,
					// then the host's logout listener is notified.
					MoboSDK.getInstance().setIsShowLoginForm(false);
					try {
						MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					SdkLogger.getInstance().error("LayerActivePhoneInvalid",
							"Error: " + e.getMessage());
				}
			}
		} else if(dialog.tag == 3) {
			// Only button 1 acts; the other button simply closes the dialog.
			if (button == 1) {
				// The access token is read before clearData and put back afterwards, so this
				// switch keeps the current token.
				String accessToken = UserSession.getInstance().getAccessToken();
				AppUtils.clearData();
				UserSession.getInstance().setAccessToken(accessToken);
				UserSession.getInstance().setAutoLogin(true);
				UserSession.getInstance().setAccountChanged(true);
				if (accountData != null) {
					if (accountData.getMoboId() != null
							&& !"".equals(accountData.getMoboId())) {
						UserSession.getInstance().setUserId(accountData.getMoboId());
					}

					if (accountData.getFullname() != null
							&& !"".equals(accountData.getFullname())) {
						UserSession.getInstance().setFullname(accountData.getFullname());
					}
				}
				UserSession.getInstance().saveToPreferences();
				try {
					AppGuiManager.getInstance().showLayer(
							new WelcomeView(getContext()));
					MoboSDK.getInstance().setIsShowLoginForm(false);
					try {
						MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					SdkLogger.getInstance().error("LayerActivePhoneInvalid",
							"Error: " + e.getMessage());
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Overwritten on every click, so the field reflects only the latest click.
		processing = AppUtils.isDoubleClick();
		if (!processing) {
			// Every click that gets through resets the auto-login flag. Only the tag 3 switch
			// sets it to true.
			UserSession.getInstance().setAutoLogin(false);
			
			// Matched by resource id because this layout was found through parentView and is not
			// compared by field.
			if(v.getId() == ResourceHelper.getIdId("layout_select_country_code")) {
				AppGuiManager.getInstance().showLayer(new CountryCodeView(MoboSDK.getInstance().getActivity(), 2));
			}
			
			if (v == clearButton) {
				phoneInput.setText("");
			}

			if (v == nextButton) {
				String phoneNumber = phoneInput.getText().toString();

				// The prefix is set on MoboApi statically before the call, so the check uses
				// whichever country is held at tap time.
				MoboApi.setPrefix(CountryInfoHolder.getInstance().getCountry().getPrefix());
				MoboApi.getInstance().checkAccountService(phoneNumber,	UserSession.getInstance().getAccessToken(), new ResultListener<String>() {

									@Override
									public void onSuccess(String result) {
										// The reply goes to whatever layer is current when it
										// arrives. If the user has moved to another layer by then,
										// that layer's checkResponse receives the tag 122
										// response.
										AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(122, Message.GSON.fromJson(result, Message.class)));
									}

									@Override
									public void onFail(String errorCode) {
										// A failed request is only logged; the user sees no
										// dialog.
										SdkLogger.getInstance().error("LayerActivePhoneInvalid", "Check phone error: " + errorCode);
									}
								});
			}
			
			// Opens the same tag 2 confirmation that button 1 of the tag 0 dialog opens, so
			// confirming clears data and returns to WelcomeView.
			if(v == changeAccountLayout) {
				String title = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_title"));
				String leftText = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_left_button"));
				String rightText = getResources().getString(ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_right_button"));
				String content = String.format(getResources().getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account_confirm")), UserSession.getInstance().getPhoneNumber(), UserSession.getInstance().getUserId());
				MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, content, leftText, rightText, this);
				bold(dialog.messageView, UserSession.getInstance().getPhoneNumber());
				dialog.tag = 2;
				dialog.show();
			}
			
			if(v == closeImage) {
				// The flag is used once: it is reset to false and the session phone is taken from
				// GuestInputPhoneLayer.savedPhoneNumber before closing.
				if (AppUtils.restorePhoneOnClose) {
					AppUtils.restorePhoneOnClose = false;
					UserSession.getInstance().setPhoneNumber(GuestInputPhoneLayer.savedPhoneNumber);
				}
				
				closeButtonPressed();
				
				// After closeButtonPressed, the session phone is set again from the value stored
				// in Preference under this key, replacing the value set just above.
				String phoneNumber = Preference.getInstance().get("mobo_sdk_phone_number");
				UserSession.getInstance().setPhoneNumber(phoneNumber);
			}
		}
	}
}
