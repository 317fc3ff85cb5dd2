/*
 * Lets the user enter a phone number to link to the current user id, shown in the header, and
 * handles the server's answer to that check. The next button sends the number and the session
 * access token to a check service. The success callback wraps the JSON as a tag-122 response and
 * hands it to whichever layer is current, and checkResponse turns the server code into a dialog or
 * a move to ActiveAccountLayer. Dialog answers return through onDialogResult, which picks a branch
 * by the dialog's tag. State between those steps lives in the UserSession singleton and the static
 * ActivePhoneInvalidLayer.accountData, written in checkResponse and read in onDialogResult.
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

import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ModelCheckPhone;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * 
 * Active phone number
 */
public class PhoneActivationLayer extends LayerBase implements MessageDialog.DialogListener {
	public static String sharedValue = "";
	/**
	 * Log tag passed to SdkLogger for check failures and layer-switch errors.
	 */
	private final String TAG = "LayerActivePhone";
	private EditText phoneInput;
	private ImageView clearButton, closeButton;
	private TextView headerText, countryCodeText;
	private RelativeLayout countryCodeLayout;
	private Button nextButton;
	private ViewFeedImage countryAvatar;
	/**
	 * Holds the result of AppUtils.isDoubleClick from the latest click; when true, onClick returns
	 * before doing anything.
	 */
	private boolean clickLocked = false;
	/**
	 * Counts beforeTextChanged calls since the last delayed re-apply, so only the first edit in a
	 * burst schedules one.
	 */
	private int editCount = 0;


	/**
	 * The layout is inflated and added before bindViews because bindViews looks up views through
	 * both this and parentView. Listeners come last because they use the bound fields.
	 */
	public PhoneActivationLayer(Context context) {
		super(context);
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_active_phone"), null);
		addView(parentView);
		bindViews();
		setupListeners();
	}

	/**
	 * This layer is the click listener for its buttons, so every tap is routed through onClick,
	 * which tells the views apart.
	 */
	private void setupListeners() {
		nextButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the field holds text, and it is hidden
				// again once the text is emptied, including by the clear button itself.
				if (s.toString().equals("")) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	private void bindViews() {
		// Active Phone
		phoneInput = (EditText) findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
		clearButton = (ImageView) findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
		nextButton = (Button) findViewById(ResourceHelper.getIdId("well_come_bt_next"));
		closeButton = (ImageView) findViewById(ResourceHelper.getIdId("header_close_imageview"));
		countryAvatar = (ViewFeedImage) parentView.findViewById(ResourceHelper.getIdId("img_contry_avatar_select_code"));
		countryCodeText = (TextView) parentView.findViewById(ResourceHelper.getIdId("tv_select_country_code"));
		countryCodeLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_select_country_code"));
		// The country row is given a click listener even when it is hidden below, so it simply
		// receives no taps in that state.
		countryCodeLayout.setOnClickListener(this);
		
		// This only hides the picker. The next button still sends the prefix stored in
		// CountryInfoHolder.
		if(!AppGuiManager.getInstance().isPrefixCountryCodeOn()){
			countryCodeLayout.setVisibility(View.GONE);
		}
		
		headerText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header"));
		String txtHeader = getResources().getString(ResourceHelper.getStringId("LayerActivePhone_header"));
		headerText.setText(txtHeader);
		bold(headerText, txtHeader);
		TextView meWellcomeButton = (TextView) findViewById(ResourceHelper.getIdId("me_button_wellcome_text"));
		meWellcomeButton.setOnClickListener(this);
		// The user id is put into the second header's format string and then bolded within the
		// resulting text.
		String str = String.format(getResources().getString(ResourceHelper.getStringId("LayerActivePhone_title_mobo")),
				UserSession.getInstance().getUserId());
		TextView headerText1 = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header2"));
		headerText1.setText(str);
		bold(headerText1, UserSession.getInstance().getUserId());
		AppGuiManager.getInstance().hideKeyboard();
		
		/* After the first change, re-apply the text after a short delay */
        phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Every edit raises the count, so the second and later edits inside the 700 ms
				// window see a count above 1 and schedule nothing more.
				editCount ++;				
				
			}
			
			@Override
			public void afterTextChanged(final Editable editable) {
				
				// Example: typing two digits quickly raises the count to 1 and then 2, so one task
				// is posted. It resets the count to 0 and the next edit schedules again. editable
				// is read when the task runs, not when it was posted.
				if(editCount == 1){
		    		new Handler().postDelayed(new Runnable(){
						@Override
						public void run() { 
						   	LayerBase.resetEditText(phoneInput,editable.toString());
			        		editCount=0;
			        		
			        		/*set position cursor to end*/
			        		phoneInput.setSelection(phoneInput.getText().length());
						}
		    		}, 700);
		    	}
			}
		});
        
        
    	countryAvatar.setImageUrl(CountryInfoHolder.getInstance().getCountry().getAvatar());
    	// The prefix is wrapped as "(+" prefix ")", so a prefix of 84 displays as (+84).
    	countryCodeText.setText("("+"+"+CountryInfoHolder.getInstance().getCountry().getPrefix()+")");
	}

	@Override
	public void checkResponse(vn.lanbevan.mobo.model.ServerResponse response) {
		super.checkResponse(response);
		// Only tag 122, the tag the next-button callback attaches, is handled here. Other tags get
		// only the base class's handling.
		switch (response.getTag()) {
	 	case 122:
			String code_active_phone = response.getMessage().getCode();
			if ("500063".equals(code_active_phone)) {
				// The decoded account data is stored in the static field so that onDialogResult
				// can read it after the user answers the dialog.
				ActivePhoneInvalidLayer.accountData = response.getMessage().getDataObject(ModelCheckPhone.class);
			
				UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
				String dialogTitle = getResources().getString(
						ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_title"));
				String leftButton = getResources().getString(
						ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_left_button"));
				String rightButton = getResources().getString(
						ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_right_button"));
				String content = String
						.format(getResources()
								.getString(
										ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account")),
								UserSession.getInstance().getPhoneNumber(),
								UserSession.getInstance().getPhoneNumber());
				// This dialog passes rightButton before leftButton, the reverse of the confirm
				// dialog built in onDialogResult.
				MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance()
						.getActivity(), dialogTitle, content, rightButton,
						leftButton, this);
				// These strings, including the two literals, are bolded wherever they occur in the
				// dialog message.
				String str_bold[] = { UserSession.getInstance().getPhoneNumber(),
						UserSession.getInstance().getUserId(), "Nhập SĐT Khác",
						"MoboID" };
				// messageView may be null, so bolding is skipped rather than dereferenced.
				if (messageDialog.messageView != null) {
					bold(messageDialog.messageView, str_bold);
				}
				// Tag 0 routes the answer to the first branch of onDialogResult, which shows a
				// confirm dialog for button 1.
				messageDialog.tag = 0;
				messageDialog.show();
				
				
			} else if ("500064".equals(code_active_phone)) {
				// Add phone
				UserSession.getInstance().setFullname("");
				// The full name is blanked and the typed phone number is stored and persisted
				// before the screen changes to ActiveAccountLayer.
				UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
				UserSession.getInstance().saveToPreferences();
				AppGuiManager.getInstance().showLayer(
						new ActiveAccountLayer(getContext()));
			} else if ("500062".equals(code_active_phone)) {
				// Like the first branch, this keeps the account data for onDialogResult, but tag 3
				// leads straight to switching accounts on button 1.
				ActivePhoneInvalidLayer.accountData = response.getMessage()
						.getDataObject(ModelCheckPhone.class);
				
				
				UserSession.getInstance().setPhoneNumber(phoneInput.getText().toString());
				String dialogTitle = getResources().getString(
						ResourceHelper.getStringId("error_dialog_title"));
				String leftButton = getResources().getString(
						ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_left_button"));
				String rightButton = getResources()
						.getString(
								ResourceHelper.getStringId("LayerActivePhoneInvalid_dialog_change_account_button_left"));

				String content = String.format(getResources().getString(ResourceHelper.getStringId("error_dialog_map_account")),UserSession.getInstance().getPhoneNumber());
				MessageDialog messageDialog = new MessageDialog(
						MoboSDK.getInstance().getActivity(), dialogTitle,
						content, rightButton, leftButton, this);
				messageDialog.tag = 3;
				messageDialog.show();
			} else {
				// For any other code, the server's own message text is shown with one button. Tag
				// -2 matches no branch in onDialogResult, so closing it does nothing.
				String dialogTitle = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String ok = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				MessageDialog messageDialog = new MessageDialog(MoboSDK.getInstance().getActivity(), dialogTitle, response.getMessage().getMessage(), ok, this);
				messageDialog.tag = -2;
				messageDialog.show();
			}
			break;
			
		}
	}

	/**
	 * Tags chain the dialogs: tag 0 with button 1 opens a confirm dialog (tag 2), and tags 2 and 3
	 * switch the session to the account in accountData.
	 */
	@Override
	public void onDialogResult(MessageDialog dialog, int requestCode,
			int whichButton) {
		// Change current account
		if (dialog.tag == 0) {
			if (whichButton == 1) {
				String dialogTitle = null, content = null, leftButton = null, rightButton = null;
				// show dialog is you want to login to new account.
				dialogTitle = getResources()
						.getString(
								ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_title"));
				leftButton = getResources()
						.getString(
								ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_left_button"));
				rightButton = getResources()
						.getString(
								ResourceHelper.getStringId("LayerActiveAccount_dialog_change_account_right_button"));
				content = String
						.format(getResources()
								.getString(
										ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_content_map_account_confirm")),
								UserSession.getInstance().getPhoneNumber(),
								UserSession.getInstance().getUserId());
				// leftButton and rightButton are passed in that order here, the opposite of the
				// tag 0 dialog.
				MessageDialog messageDialog = new MessageDialog(MoboSDK
						.getInstance().getActivity(), dialogTitle, content,
						leftButton, rightButton, this);
				// Unlike the tag 0 dialog, messageView is not null-checked here before bolding.
				bold(messageDialog.messageView,UserSession.getInstance().getPhoneNumber());
				messageDialog.tag = 2;
				messageDialog.show();
			}
		} else if (dialog.tag == 2) {
			// Unlike tags 0 and 3, this branch acts on any button other than 0.
			if (whichButton != 0)
			{
				// clearData wipes the session first, so the MoboId and full name copied below are
				// the only account fields kept, besides the account-changed flag.
				AppUtils.clearData();
				UserSession.getInstance().setAccountChanged(true);
				if (ActivePhoneInvalidLayer.accountData != null) {
					// The MoboId is copied only when it is non-empty. Otherwise the user id stays
					// at whatever clearData left.
					if(ActivePhoneInvalidLayer.accountData.getMoboId() != null && !"".equals(ActivePhoneInvalidLayer.accountData.getMoboId())){
						UserSession.getInstance().setUserId(
								ActivePhoneInvalidLayer.accountData.getMoboId());
					}
					
					// A null full name is replaced by "" in the shared accountData itself, so
					// setFullname never receives null.
					if(ActivePhoneInvalidLayer.accountData.getFullname() == null){
						ActivePhoneInvalidLayer.accountData.setFullname("");
					} 
					UserSession.getInstance().setFullname(ActivePhoneInvalidLayer.accountData.getFullname());
				} 
				// The session is persisted before the layer change, so the saved session is
				// written even if showLayer throws.
				UserSession.getInstance().saveToPreferences();
				
				// The inner try means a missing or failing logout listener is only printed. Errors
				// from showLayer or setIsShowLoginForm reach the outer catch and are logged.
				try{
					
					AppGuiManager.getInstance().showLayer(new WelcomeView(getContext()));
					MoboSDK.getInstance().setIsShowLoginForm(false);
					try {
						MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch(Exception e){
					SdkLogger.getInstance().error(TAG,"Error: " + e.getMessage());
				}
			}
		} else if (dialog.tag == 3) {
			if (whichButton == 1) {
				// The access token is read before clearData and restored after, so this branch keeps
				// it and turns auto-login on, unlike the tag 2 branch.
				String accessToken = UserSession.getInstance().getAccessToken();
				AppUtils.clearData();
				UserSession.getInstance().setAccessToken(accessToken);
				UserSession.getInstance().setAutoLogin(true);
				UserSession.getInstance().setAccountChanged(true);
				if (ActivePhoneInvalidLayer.accountData != null) {
					if(ActivePhoneInvalidLayer.accountData.getMoboId() != null && !"".equals(ActivePhoneInvalidLayer.accountData.getMoboId())){
						UserSession.getInstance().setUserId(
								ActivePhoneInvalidLayer.accountData.getMoboId());
					}
					if(ActivePhoneInvalidLayer.accountData.getFullname() == null){
						ActivePhoneInvalidLayer.accountData.setFullname("");
					} 
					UserSession.getInstance().setFullname(ActivePhoneInvalidLayer.accountData.getFullname());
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
					SdkLogger.getInstance().error(TAG,"Error: " + e.getMessage());
				}

			}
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// The double-click check runs on every click, including the clear button, before any
		// branch.
		clickLocked=AppUtils.isDoubleClick();
		
		if (clickLocked) {
	        return;
	      }
		
		// Auto-login is turned off for every click that passes the guard. The tag 3 dialog branch
		// is the only place here that turns it back on.
		UserSession.getInstance().setAutoLogin(false);
		// The country row is matched by resource id, while the clear, next and close views are
		// matched by reference.
		if(view.getId()== ResourceHelper.getIdId("layout_select_country_code")){
			AppGuiManager.getInstance().showLayer(new CountryCodeView(MoboSDK.getInstance().getActivity(), 3));

		}else if( view == clearButton){
			phoneInput.setText("");
		}
		else if (view == nextButton) {
			// The prefix is set on MoboApi before the request, so the number is checked against
			// the currently selected country.
			MoboApi.setPrefix(CountryInfoHolder.getInstance().getCountry().getPrefix());
			String phone = phoneInput.getText().toString();
			// The number is sent exactly as typed, and nothing here checks it for emptiness or
			// format.
			MoboApi.getInstance().checkAccountService(phone,
					UserSession.getInstance().getAccessToken(),
					new ResultListener<String>() {
						@Override
						public void onFail(String message) {
							// A failed check is only logged. The user sees no dialog and the layer
							// stays as it is.
							SdkLogger.getInstance().error(TAG,
									"Check phone error: " + message);
						}

						@Override
						public void onSuccess(String json) {
							// The response goes to whatever layer is current when the reply
							// arrives, so if the user has moved on, that layer receives the
							// tag-122 response instead of this one.
							AppGuiManager.getInstance().getCurrentLayer()
							.checkResponse(
							new vn.lanbevan.mobo.model.ServerResponse(
									122,
									Message.GSON.fromJson(json,
											Message.class)));
						}
					});
		} else if (view == closeButton) {
			closeButtonPressed();
			// The session phone number is reset to the value stored under the
			// mobo_sdk_phone_number preference key, dropping any number set by checkResponse.
			String phone = Preference.getInstance().get("mobo_sdk_phone_number");
			UserSession.getInstance().setPhoneNumber(phone);
		} else if(view.getId() == ResourceHelper.getIdId("me_button_wellcome_text")){
			// Session data is cleared before LayerInputPhone is shown, and the logout listener is
			// then told, with any exception from it printed.
			AppUtils.clearData();
			AppGuiManager.getInstance().showLayer(new LayerInputPhone(getContext()));
			try {
				MoboSDK.getInstance().getOnLoginListener().onLogoutListener();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
