/*
 * Runs a phone-number login screen. It inflates a layout and wires buttons for phone sign-in,
 * guest sign-in, Facebook and Google sign-in, a language toggle and a country picker. The phone,
 * guest, Facebook and Google buttons each check that the policy box is ticked before acting. API
 * callbacks wrap each JSON reply in a ServerResponse with a tag (100 for phone registration, 111
 * for the saved-account list, 120 for guest registration) and pass it to checkResponse.
 * checkResponse branches on the reply code, fills the UserSession singleton, and opens the next
 * screen or an error dialog. Changing language or country builds a fresh instance of this layer
 * instead of updating the current one, so mContext and the saved* fields are static and shared
 * across instances.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.account.FacebookLogin;
import vn.lanbevan.mobo.model.CountryInfoHolder;
import vn.lanbevan.mobo.model.ModelAccountTrial;
import vn.lanbevan.mobo.model.ModelAuthorizeFacebook;
import vn.lanbevan.mobo.model.QuickRegisterResult;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.util.AppConfig;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.PreferenceStore;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.chat.DeviceInfoDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;
import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.googleplus.GooglePlusProfile;
import vn.lanbevan.sdk.googleplus.LoginListener;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerInputPhone extends LayerBase implements MessageDialog.DialogListener
{
	private EditText phoneEditText;
	private Button nextButton;
	private RelativeLayout clearLayout;
	private ImageButton facebookButton;
	private TextView loginNowText;
	private TextView policyText;
	private ImageView policyCheckImage;
	private LinearLayout policyCheckLayout;
	/**
	 * Set to false in the constructor and afterwards only ever set to true, either by tapping the
	 * checker row or by accepting the policy dialog; each sign-in button reads it.
	 */
	private boolean policyAccepted;
	private ImageView clearImageView;
	
	// for set text country name in button select country code layout.
	private TextView countryNameText;
	private ImageView countryArrowImage;
	//--
	
	private RelativeLayout countryLayout;
	private RelativeLayout languageLayout;
	private RelativeLayout countryCodeLayout;
	private RelativeLayout languageWithTextLayout;
	private ListView accountListView;
	
	private ListView countryListView;
	private ImageView countryAvatar;
	private ViewFeedImage selectedCountryAvatar;
	private TextView countryCodeText;
	
	private ImageButton gplusButton;
	
	private LinearLayout phoneListLayout;
	
	/**
	 * Static, so each new instance overwrites it. The phone-selection listener, the toasts and the
	 * list adapters use it even when it belongs to a newer instance.
	 */
	private static Context mContext;

	/**
	 * Static so the values kept from a 500024 reply remain readable in onDialogResult after the
	 * dialog closes.
	 */
	private static String savedUserId;
	private static String savedFullname;
	private static String savedPhone;
	
	/**
	 * Replaced wholesale by the tag-111 reply, which may leave it null. Positions picked in
	 * accountListView index into it through mIndex.
	 */
	private List<ModelAccountTrial> trialAccounts = new ArrayList<ModelAccountTrial>();//khai báo list
	
	private LanguageAdapter countryAdapter;
	/**
	 * Counts beforeTextChanged calls since the last reformat. afterTextChanged posts a delayed
	 * reformat only when the count is exactly 1, and that task sets it back to 0. For example,
	 * three quick keystrokes bring the count to 1, 2 and 3, so only the first keystroke schedules
	 * a reformat.
	 */
	private int pendingTextEvents = 0;
	/**
	 * Decides what the clear/arrow control does: with text it empties the field, without text it
	 * toggles the saved-account list.
	 */
	private boolean hasInputText = false;
	private boolean isLocked = false;
	/**
	 * Position of the saved account picked from accountListView, or -1 when none is picked. Any
	 * edit to the phone field resets it to -1 through onTextChanged.
	 */
	private int mIndex;
	
	/**
	 * Receives the choice from MultiAccountDialog. An empty string does nothing and "-1" reopens a
	 * fresh input layer. Any other value is sent to quick registration as "@" plus the value, the
	 * same form onClick uses for a saved trial account.
	 */
	private ResultListener<String> phoneSelectListener = new ResultListener<String>() {
		@Override
		public void onSuccess(String data) {
			if (data.length() > 0) {
				if ("-1".equals(data)) {
					AppGuiManager.getInstance().showLayer(new LayerInputPhone(mContext));
				} else {
					String phone = "@" + data;
					MoboApi.getInstance().registerQuickly(phone, new ResultListener<String>() {
						@Override
						public void onSuccess(String data) {
							// The reply goes to whatever layer is current when it arrives, not
							// necessarily this instance, and is tagged 100 so it takes the
							// phone-registration branch of checkResponse.
							AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(100, Message.fromJson(data, Message.class)));	
						}

						@Override
						public void onFail(String error) {
							SdkLogger.getInstance().error("LayerInputPhone", "Fail: " + error);
						}
					});
				}
			}
		}

		@Override
		public void onFail(String error) {
		}
	};
	
	/**
	 * Inflates the login layout and finds views by resource name through ResourceHelper. It then
	 * wires the listeners, starts the saved-account fetch, and restores the language, the country
	 * and the stored phone number.
	 */
	public LayerInputPhone(Context context)
	{
		super(context);
		
		mContext = context;
		
		this.policyAccepted = false;
		// parentView must be inflated and added before any findViewById call below, since every
		// lookup goes through it.
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_login"), null);
		addView(parentView);
		nextButton = (Button) parentView.findViewById(ResourceHelper.getIdId("well_come_bt_next"));
		accountListView = (ListView) parentView.findViewById(ResourceHelper.getIdId("listView1"));
		nextButton.setOnClickListener(this);
		phoneEditText = (EditText) parentView.findViewById(ResourceHelper.getIdId("well_come_ed_phone"));
		
		clearImageView = (ImageView) parentView.findViewById(ResourceHelper.getIdId("well_come_bt_clear"));
		clearLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("well_come_bt_clear_layout"));
		facebookButton = (ImageButton) parentView.findViewById(ResourceHelper.getIdId("login_facebook_connect"));
		loginNowText = (TextView) parentView.findViewById(ResourceHelper.getIdId("login_now"));
		phoneListLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("input_phone_list_layout"));
		
		// for filter country
		countryLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("re_country_layout"));
		countryListView = (ListView) parentView.findViewById(ResourceHelper.getIdId("list_country"));
		countryAvatar = (ImageView) parentView.findViewById(ResourceHelper.getIdId("img_contry_avatar"));
		selectedCountryAvatar = (ViewFeedImage) parentView.findViewById(ResourceHelper.getIdId("img_contry_avatar_select_code"));
		countryCodeText = (TextView) parentView.findViewById(ResourceHelper.getIdId("tv_select_country_code"));
		countryArrowImage = (ImageView) parentView.findViewById(ResourceHelper.getIdId("img_arrow_down"));
		//--
		
		// for select language
		languageLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("re_layout_select_language"));
		
		// for select country code
		countryCodeLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_select_country_code"));
		
		// for change Language by text layout.
		languageWithTextLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("re_layout_select_language_with_text"));
		countryNameText = (TextView) parentView.findViewById(ResourceHelper.getIdId("tv_country_name"));
		//--
		
		gplusButton = (ImageButton) parentView.findViewById(ResourceHelper.getIdId("login_btn_gplus"));
		
		// for policy
		policyText = (TextView) parentView.findViewById(ResourceHelper.getIdId("mobo_login_tv_policy_agreement"));
		policyCheckImage = (ImageView) parentView.findViewById(ResourceHelper.getIdId("mobo_login_iv_policy_checker"));
		policyCheckLayout = (LinearLayout) parentView.findViewById(ResourceHelper.getIdId("mobo_login_ll_policy_checker"));
		//--
		
		// set listener for layouts
		languageWithTextLayout.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		clearLayout.setOnClickListener(this);
		loginNowText.setOnClickListener(this);
		countryCodeLayout.setOnClickListener(this);
		//--
		
		gplusButton = (ImageButton) parentView.findViewById(ResourceHelper.getIdId("login_btn_gplus"));
		gplusButton.setOnClickListener(this);
		
		// The country-code picker is hidden entirely when the prefix feature is off, so only the
		// prefix from CountryInfoHolder is used.
		if (!AppGuiManager.getInstance().isPrefixCountryCodeOn())
			countryCodeLayout.setVisibility(View.GONE);
		
		// init country filter layout
		countryAdapter = new LanguageAdapter(MoboSDK.getInstance().getActivity());
		countryListView.setAdapter(countryAdapter);
		
		mIndex = -1;
		
		// Asynchronous. The reply arrives later through checkResponse with tag 111 and only then
		// fills accountListView.
		getListPhone();
		
		// Init country filter status
		int countryIndex = AppGuiManager.getInstance().getLanguageCode();
		
		setCountryNameText(countryIndex);
		
		// Guards the getItem call below. If the code is at or past the row count, no row is
		// checked and neither avatar nor the prefix text is set.
		if (countryIndex < countryAdapter.getCount())
		{
			// Leaves exactly one row checked, the one at countryIndex.
			for (int i = 0; i < countryAdapter.getCount(); i++)
			{
				if (i == countryIndex)
					countryAdapter.setLanguageChecked(i, true);
				else
					countryAdapter.setLanguageChecked(i, false);
			}
			countryAdapter.notifyDataSetChanged();
			
			// Adapter items are drawable resource ids, hence the Integer cast.
			int resId = (Integer) countryAdapter.getItem(countryIndex);
			countryAvatar.setImageResource(resId);
			selectedCountryAvatar.setImageResource(resId);
			selectedCountryAvatar.setImageUrl(CountryInfoHolder.getInstance().getCountry().getAvatar());
			
			// Wraps the current country's prefix, so a prefix of "84" shows as "(+84)".
			countryCodeText.setText("(+" + CountryInfoHolder.getInstance().getCountry().getPrefix() + ")");
		}
		
		// Restores the last phone number from the session. The cursor is placed at its end both
		// before and after resetEditText runs.
		if (UserSession.getInstance().getPhoneNumber() != null && !"".equals(UserSession.getInstance().getPhoneNumber()))
		{
			phoneEditText.setText(UserSession.getInstance().getPhoneNumber());
			phoneEditText.setSelection(UserSession.getInstance().getPhoneNumber().length());
			resetEditText(phoneEditText, UserSession.getInstance().getPhoneNumber());
			phoneEditText.setSelection(UserSession.getInstance().getPhoneNumber().length());
		}
		
		// Runs after all views are in parentView so the font reaches every one of them.
		AppUtils.applyFontToViews(parentView);
		
		// Toggles the country list and flips the arrow icon to match: open shows the up arrow,
		// closed shows the down arrow.
		languageLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if (countryLayout.getVisibility() == View.VISIBLE)
				{
					countryLayout.setVisibility(View.GONE);
					countryArrowImage.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
				}
				else
				{
					countryLayout.setVisibility(View.VISIBLE);
					countryArrowImage.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowup"));
				}
			}
		});
		
		// Picking a row changes the language to that row's position and replaces the screen with a
		// new instance, so every string is loaded again in the new language.
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {					
				AppGuiManager.getInstance().changeLanguage(arg2);
				AppGuiManager.getInstance().showLayer(new LayerInputPhone(MoboSDK.getInstance().getActivity()));
			}		
		});
		
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {					
					String trialAccount = "";
					// The account number is read from the row's header TextView rather than from
					// trialAccounts.
					TextView txtSoTaiKhoan = (TextView) arg1.findViewById(ResourceHelper.getIdId("well_come_text_header"));
					trialAccount = txtSoTaiKhoan.getText().toString();
					
					// An empty row text only closes the list, without sending anything.
					if (!TextUtils.isEmpty(trialAccount)) {
						// setText fires onTextChanged, which resets mIndex to -1. mIndex must
						// therefore be assigned after setText, or onClick would send the typed
						// text instead of the saved account.
						phoneEditText.setText(trialAccount);
						mIndex = arg2;
						
						// Goes through onClick, so the double-click guard and the policy check
						// still apply to a picked account.
						nextButton.performClick();
					}
					
					phoneListLayout.setVisibility(View.GONE);
					
					nextButton.setVisibility(View.VISIBLE);
					
					clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
			}		
		});
		
		// The down arrow marks list mode, meaning no text is present.
		clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
		
		phoneEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit drops the saved-account choice, so edited text is sent as typed.
				mIndex = -1;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				pendingTextEvents++;
				
				if (s == null || "".equals(s)) {
					clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
				}
			}
			
			@Override
			public void afterTextChanged(final Editable s) {
				// Only non-empty text updates the controls. Emptying the field is handled by the
				// clear branch of onClick.
				if (s != null && s.length() > 0) {
					if (phoneEditText.getText().toString().length() == 0) {
						
						clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
						
						hasInputText = false;
					}
					
					// With text present, the control becomes a delete icon, the account list
					// closes and the next button shows.
					if(phoneEditText.getText().length() > 0) {
						clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_input_delete"));
						
						phoneListLayout.setVisibility(View.GONE);
						
						nextButton.setVisibility(View.VISIBLE);
						
						hasInputText = true;
					}
					
					// reformat the input shortly after the first change of a batch
					if (pendingTextEvents == 1) {
						// The Handler binds to the current thread's looper. s is the live
						// Editable, so s.toString() inside run reads the text as it stands 700 ms
						// later, not when the task was posted.
						new Handler().postDelayed(new Runnable() {								
								@Override
								public void run() {
									resetEditText(phoneEditText, s.toString());
									pendingTextEvents = 0;
								}
							}, 700);
					}

				}
			}
		});
		
		// policy text
		Spanned spanned = Html.fromHtml(MoboSDK.getInstance().getActivity()
				.getString(ResourceHelper.getStringId("mobo_policy_agreement")));

		// The policy string is HTML. Each URLSpan in it is swapped for a ClickableSpan by
		// makeSpanClickable.
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
		URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
		for (URLSpan span : urls) {
			makeSpanClickable(strBuilder, span);
		}

		// Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
		policyText.setMovementMethod(LinkMovementMethod.getInstance());
		policyText.setText(strBuilder);
		//--
		
		policyCheckLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				policyCheckImage.setImageResource(ResourceHelper.getDrawableId("input_checked"));
				
				policyAccepted = true;
			}
		});
	}
	
	/**
	 * Copies the span's start, end and flags, installs a ClickableSpan over the same range and
	 * removes the original so only the new handler runs. The new handler ignores the span's own
	 * target and opens a fixed terms page in a full-screen web view. It adds version, app name and
	 * language from RequestInfo as query parameters, and only when the original span had a
	 * non-empty target.
	 */
	private void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		String url = strBuilder.subSequence(start, end).toString();
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				if (span.getURL() != null && !span.getURL().isEmpty()) {
					Utilities.openFullScreenWebview("http://misc.sdkvendor.example/dieu-khoan-su-dung?platform=android&version="
							+ RequestInfo.getInstance().getVersion() + "&app="
							+ RequestInfo.getInstance().getAppName() + "&lang="
							+ RequestInfo.getInstance().getLanguage());
				}
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}
	
	/**
	 * Sends the Facebook token to the server. Code 500013 fills and persists the session, sets
	 * facebookDone and builds a WelcomeLayer. Code 500014 opens LayerFacebookInputPhone, code
	 * 500015 shows nothing, and any other code shows the server message. Network failures are only
	 * logged.
	 */
	private void loginWithFacebookToken(String facebookToken) {
		SdkLogger.getInstance().debug("LayerInputPhone", "~~> Facebook accesstoken: " + facebookToken);

		MoboApi.getInstance().authorizeFacebookV2(facebookToken, new ResultListener<String>() {
			@Override
			public void onSuccess(String data) {
				Message message = Message.fromJson(data, Message.class);
				String code = message.getCode();
				if (code.equals("500013")) {
					ModelAuthorizeFacebook payload = message.getDataObject(ModelAuthorizeFacebook.class);
					
					UserSession.getInstance().setAccessToken(payload.getAccessToken());
					UserSession.getInstance().setFullname(payload.getFullname());
					UserSession.getInstance().setPhoneNumber(payload.getPhone());
					UserSession.getInstance().setUserId(payload.getMoboId());
					UserSession.getInstance().setActive(payload.isActive());
					UserSession.getInstance().setLevel(payload.getLevel());
					UserLevel.getInstance().setLevel(payload.getLevel());
					
					UserSession.getInstance().setFbLogin(true);
					
					// Called after all setters so the stored copy holds the full new session.
					UserSession.getInstance().saveToPreferences();

					String fullname = payload.getFullname();
					if (fullname == null || "".equals(fullname)) {
						payload.getMoboId();
					}

					AppUtils.facebookDone = true;
					new WelcomeLayer(MoboSDK.getInstance().getActivity());
				} else if (code.equals("500014")) {
					AppGuiManager.getInstance().showLayer(new LayerFacebookInputPhone(MoboSDK.getInstance().getActivity()));
				} else if (code.equals("500015")) {
					// no error dialog for this code
				} else {
					showErrorDialog(message.getMessage());
				}
			}

			@Override
			public void onFail(String error) {
				SdkLogger.getInstance().error("LayerInputPhone", "Authorize Facebook error: " + error);
			}
		});
	}
	
	/**
	 * Same shape as the Facebook flow. A null parsed message is ignored. Code 500025 also marks
	 * the session active and sets googleLogged, code 500026 opens LayerGoogleInputPhone, and other
	 * codes show the server message. The reply payload reuses ModelAuthorizeFacebook.
	 */
	private void loginWithGoogleToken(String googleToken){
		MoboApi.getInstance().authorizeGoogle(googleToken, new ResultListener<String>() {
			@Override
			public void onSuccess(String data) {
				Message message = Message.fromJson(data, Message.class);
				if (message != null) {
					if ("500025".equals(message.getCode())) {
						ModelAuthorizeFacebook payload = message.getDataObject(ModelAuthorizeFacebook.class);
						
						UserSession.getInstance().setAccessToken(payload.getAccessToken());
						UserSession.getInstance().setFullname(payload.getFullname());
						UserSession.getInstance().setPhoneNumber(payload.getPhone());
						UserSession.getInstance().setUserId(payload.getMoboId());
						UserSession.getInstance().setActive(payload.isActive());
						UserSession.getInstance().setLevel(payload.getLevel());
						UserLevel.getInstance().setLevel(payload.getLevel());
						
						UserSession.getInstance().setMoboActive(true);
						
						UserSession.getInstance().saveToPreferences();
						
						AppUtils.googleLogged = true;
						new WelcomeLayer(MoboSDK.getInstance().getActivity());
					} else if ("500026".equals(message.getCode())) {
						AppGuiManager.getInstance().showLayer(new LayerGoogleInputPhone(MoboSDK.getInstance().getActivity()));
					} else {
						showErrorDialog(message.getMessage());
					}
				}
			}
			
			@Override
			public void onFail(String error) {
				SdkLogger.getInstance().error("LayerInputPhone", "Authorize Google error: " + error);
			}
		});
	}
	
	/**
	 * Static and wrapped in runOnUiThread, so API callbacks can call it from any thread. The title
	 * and button strings are read inside the runnable.
	 */
	public static void showErrorDialog(final String str) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String title = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String buttonLabel = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				AppGuiManager.getInstance().showOKDialog(str, title, buttonLabel);
			}
		});

	}
	
	/**
	 * Index 0 shows "EN" and any other index shows "VI", matching onClick's toggle between 0 and
	 * 1.
	 */
	private void setCountryNameText(int index)
	{
		if (countryNameText != null)
		{
			if (index == 0)
				countryNameText.setText("EN");
			else
				countryNameText.setText("VI");
		}
	}
	
	/**
	 * Accepting ticks the box and sets policyAccepted but does not repeat the action that was
	 * blocked; the user must tap again. Both buttons close the dialog through the static
	 * AppGuiManager.dialog.
	 */
	private void showPolicyRequiredDialog() {
		AppGuiManager.getInstance().ShowActionDiaLog(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("common_title_report")),
				MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("mobo_policy_checking_required")),
				MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("mobo_policy_accept")), 
				MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("common_title_cancel")),
				new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						AppGuiManager.dialog.dismiss();
						
						policyCheckImage.setImageResource(ResourceHelper.getDrawableId("input_checked"));
						policyAccepted = true;
					}
				}, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						AppGuiManager.dialog.dismiss();
					}
				});
	}
	
	@Override
	public void checkResponse(ServerResponse response) {
		// The base class handles the response first; this layer then branches on the tag.
		super.checkResponse(response);

		switch (response.getTag()) {
		case 100:
			// Declared in case 100 but in scope for the whole switch. Case 120 assigns it before
			// reading it.
			QuickRegisterResult payload = new QuickRegisterResult();
			// Runs for every tag-100 reply, including error codes, so a failed attempt also clears
			// the session.
			UserSession.getInstance().clearUserInfo();
			if ("500020".equals(response.getMessage().getCode())) {
				MoboSDK.getInstance().sendDimensionGA();
				
				// Stores the field text, not the "@" form sent for a saved account.
				UserSession.getInstance().setPhoneNumber(phoneEditText.getText().toString());
				Preference.getInstance().save("mobo_sdk_phone_number", phoneEditText.getText().toString());
				
				payload = response.getMessage().getDataObject(QuickRegisterResult.class);
				if (payload.getMoboId() != null && !"".equals(payload.getMoboId())) {
					UserSession.getInstance().setUserId(payload.getMoboId());
				}
				if (payload.getAccessToken() != null && !"".equals(payload.getAccessToken())) {
					UserSession.getInstance().setAccessToken(payload.getAccessToken());
				}
				
				// A 500020 reply leaves the account inactive and goes to WelcomeLayer. A "100"
				// reply marks it active and shows WelcomeView.
				UserSession.getInstance().setActive(false);
				UserSession.getInstance().saveToPreferences();
				new WelcomeLayer(getContext());
				
			} else if ("100".equals(response.getMessage().getCode())) {
				UserSession.getInstance().setPhoneNumber(phoneEditText.getText().toString());
				
				Preference.getInstance().save("mobo_sdk_phone_number", phoneEditText.getText().toString());
				
				payload = response.getMessage().getDataObject(QuickRegisterResult.class);
				if(payload.getMoboId() != null && !"".equals(payload.getMoboId())){
					UserSession.getInstance().setUserId(payload.getMoboId());
				}
				
				if(payload.getFullname() != null && !"".equals(payload.getFullname())){
					UserSession.getInstance().setFullname(payload.getFullname());
				}
				
				// Passes the session's current token and user id to the payment callback before
				// the session is saved.
				MoboSDK.getInstance().setJsonForPaymentCallback(UserSession.getInstance().getAccessToken(),UserSession.getInstance().getUserId());
				
				UserSession.getInstance().setActive(true);
				UserSession.getInstance().saveToPreferences();
				AppGuiManager.getInstance().showLayer(new WelcomeView(getContext()));
				
			} else if ("500029".equals(response.getMessage().getCode())) {
				// TypeToken keeps the generic element type so the payload parses into PhoneAccount
				// objects rather than maps.
				Type listType = new TypeToken<ArrayList<PhoneAccount>>() {}.getType();
				ArrayList<PhoneAccount> accounts = (ArrayList<PhoneAccount>) response.getMessage().getDataObject(listType);
	
				// The user's choice in this dialog returns through phoneSelectListener.
				new MultiAccountDialog(mContext, accounts, phoneSelectListener).show();
				
			}else{
				String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String button = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				
				MessageDialog alert = new MessageDialog(MoboSDK.getInstance().getActivity(), title, response.getMessage().getMessage(), button, this);
				// Tag -1 marks a plain error dialog; onDialogResult acts only on tag 1.
				alert.tag = -1;
				alert.show();
			}
	
			break;
			
		// Reply to getListPhone. Only code 700010 is used. The adapter is replaced only for a
		// non-empty list, so an empty reply keeps the previous rows while trialAccounts becomes
		// the empty or null list.
		case 111:
			Log.w("LayerInputPhone", "API_ME_GET_ACCOUNT_TRIAL");
			if ("700010".equals(response.getMessage().getCode())) {
				Log.w("LayerInputPhone", "API_ME_GET_ACCOUNT_TRIAL SUCCESS");
				
				Type listType = new TypeToken<List<ModelAccountTrial>>() {
				}.getType();
				List<ModelAccountTrial> payloadarray ;
				if(response.getMessage() !=null){	
					
					Log.w("LayerInputPhone", "MESAGE KH NULL");
					payloadarray = (List<ModelAccountTrial>)response.getMessage().getDataObject(listType);
					trialAccounts = payloadarray;
					if(payloadarray!= null && payloadarray.size() > 0) {
						Log.w("LayerInputPhone", "API_ME_GET_ACCOUNT_TRIAL SUCCESS");
						AccountInfoAdapter adapter = new AccountInfoAdapter(mContext, trialAccounts);
						
						accountListView.setAdapter(adapter);
					}
				}
			}
			break;
		// Reply to guest registration. Unlike case 100, it does not clear the session first.
		case 120:
			if ("500020".equals(response.getMessage()
					.getCode())) {
				System.out.println("======================================");
				MoboSDK.getInstance().sendDimensionGA();
				
				// Stores the phone field's text under the same key as the phone path, while the
				// session phone itself is blanked below.
				Preference.getInstance().save("mobo_sdk_phone_number", phoneEditText.getText().toString());
				payload = response.getMessage().getDataObject(QuickRegisterResult.class);
				
				if(payload.getMoboId() != null && !"".equals(payload.getMoboId())){
					UserSession.getInstance().setUserId(payload.getMoboId());
				}
				if(payload.getAccessToken() != null && !"".equals(payload.getAccessToken())){
					UserSession.getInstance().setAccessToken(payload.getAccessToken());
				}
				
				UserSession.getInstance().setPhoneNumber("");
				UserSession.getInstance().setFullname("");
				UserSession.getInstance().setActive(false);
				UserSession.getInstance().saveToPreferences();
												
				new WelcomeLayer(getContext());
			} else if ("500024".equals(response.getMessage().getCode())) {
				payload = response.getMessage().getDataObject(QuickRegisterResult.class);
				// Only non-empty values overwrite the static fields, so an empty value keeps
				// whatever an earlier 500024 reply stored.
				if(payload.getFullname() != null && !payload.getFullname().isEmpty()) {
					savedFullname = payload.getFullname();
				}
				if(payload.getMoboId() != null && !payload.getMoboId().isEmpty()) {
					savedUserId = payload.getMoboId();
				}
				if(payload.getPhone()!= null && !payload.getPhone().isEmpty()) {
						savedPhone = payload.getPhone();
				}
				
				String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String btnCancel = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				String btnOk = getResources().getString(ResourceHelper.getStringId("error_dialog_button_ok"));
				
				MessageDialog alert = new MessageDialog(MoboSDK.getInstance().getActivity(), title, response.getMessage().getMessage(), btnCancel, btnOk, this);
				// Tag 1 is the only tag onDialogResult acts on.
				alert.tag = 1;
				alert.show();
			} else{
				String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
				String button = getResources().getString(ResourceHelper.getStringId("error_dialog_button"));
				
				MessageDialog alert = new MessageDialog(MoboSDK.getInstance().getActivity(), title, response.getMessage().getMessage(), button, this);
				alert.tag = -1;
				alert.show();
			}
			break;
		}
		
	}

	@Override
	public void onDialogResult(MessageDialog dialog, int tag, int buttonIndex) {
		// Button index 0 only dismisses the dialog. Any other index marks the session active with
		// the values saved from the 500024 reply and opens WelcomeView.
		if (dialog.tag == 1) {
			if (buttonIndex == 0) {
				dialog.dismiss();
			} else {

				UserSession.getInstance().setActive(true);
				UserSession.getInstance().setFullname(savedFullname);
				UserSession.getInstance().setUserId(savedUserId);
				UserSession.getInstance().setPhoneNumber(savedPhone);

				AppGuiManager.getInstance().showLayer(new WelcomeView(MoboSDK.getInstance().getActivity()));
				
			}
		}
	}

	/**
	 * Wraps the reply as tag 111 and calls this instance's checkResponse directly, so the list
	 * fills this layer even if another layer is now current.
	 */
	public void getListPhone() {
		MoboApi.getInstance().getLoginAccount(new ResultListener<String>() {
			@Override
			public void onSuccess(String data) {
				checkResponse(new ServerResponse(111, Message.fromJson(data, Message.class)));
			}

			@Override
			public void onFail(String error) {
				SdkLogger.getInstance().error("LayerInputPhone", "getAccountTrial onFail: " + error);
			}
		});
	}
	
	/**
	 * Gson model for each entry of the 500029 reply. SerializedName maps the JSON keys mobo_id,
	 * phone, icon and prefix onto the fields.
	 */
	public static class PhoneAccount {
		@SerializedName("mobo_id")
		private String moboId;
		
		@SerializedName("phone")
		private String phone;
		
		@SerializedName("icon")
		private String icon;
		
		@SerializedName("prefix")
		private String prefix;
		
		public String getIcon() {
			return this.icon;
		}
		
		public String getMoboID() {
			return this.moboId;
		}
		
		public String getPhone() {
			return this.phone;
		}
		
		public String getPrefix() {
			return this.prefix;
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Taps flagged as double clicks are dropped before any dispatch by view id.
		isLocked = AppUtils.isDoubleClick();
		if (isLocked) return;
		
		if (v.getId() == ResourceHelper.getIdId("re_layout_select_language_with_text"))
		{
			// Toggles language 0 to 1 and any other code to 0. For example, current code 1 gives
			// index 0.
			int index = 1;
			if (AppGuiManager.getInstance().getLanguageCode() != 0)
			{
				index = 0;
			}
			AppGuiManager.getInstance().changeLanguage(index);
			AppUtils.showWaitingDialog();
			// After 2000 ms a new instance is shown and the waiting dialog is hidden.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					AppGuiManager.getInstance().showLayer(new LayerInputPhone(MoboSDK.getInstance().getActivity()));
					AppUtils.hideWatingDialog();
				}
			}, 2000);
		}
		else if (v.getId() == ResourceHelper.getIdId("layout_select_country_code"))
		{
			AppGuiManager.getInstance().showLayer(new CountryCodeView(MoboSDK.getInstance().getActivity(), 0));
		}
		else if (v.getId() == ResourceHelper.getIdId("well_come_bt_clear_layout"))
		{
			// With text it empties the field. Without text it toggles the saved-account list, only
			// if saved accounts exist, and hides the next button while the list is open.
			if (hasInputText) {
				phoneEditText.setText("");
				
				clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
				
				hasInputText = false;
			} else {
				if (trialAccounts != null && trialAccounts.size() > 0) {
					if (phoneListLayout.getVisibility() == View.GONE) {
						phoneListLayout.setVisibility(View.VISIBLE);
						
						clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowup"));
						
						nextButton.setVisibility(View.GONE);
					} else {
						phoneListLayout.setVisibility(View.GONE);
						
						clearImageView.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
						
						nextButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else if (v.getId() == ResourceHelper.getIdId("well_come_bt_next"))
		{		
			// The phone path runs only after the policy is accepted; otherwise the policy dialog
			// opens.
			if (policyAccepted) {
				if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
					// Two exact text values write the "mdkchannel" preference, show a toast and
					// return without sending anything.
					if (phoneEditText.getText().toString().equals("mdk@channel.on")) {
						PreferenceStore.writeString ("mdkchannel", "true");
						Toast.makeText(mContext, "MDK Channel is on", Toast.LENGTH_SHORT).show();
						return;
					}
					if (phoneEditText.getText().toString().equals("mdk@channel.off")) {
						PreferenceStore.writeString ("mdkchannel", "false");
						Toast.makeText(mContext, "MDK Channel is off", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Marks the session as not a Facebook login before any phone path runs.
				UserSession.getInstance().setFbLogin(false);
				//-- Check nếu fone = giá trị đặc biệt thì hiện dialog.
				if (phoneEditText.getText().toString().equals("123456789101112")) {
					String sdkVersion = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("mobosdk_ver"));
					
					// Builds a text block of device id, channel, custom id, language and SDK
					// version for DeviceInfoDialog, and also starts the log window service instead
					// of signing in.
					String content = "Device id : "
							+ PhoneInformation.getInstance().getDeviceId() + "\n" + "Channel link : "
							+ RequestInfo.getInstance().getChannel() + "\n" + "Device token : "
							+ PhoneInformation.getInstance().getCustomId() + "\n"
							+ "Language : " + AppConfig.getInstance(getContext()).getLanguage()+ "\n"
									+ "SDKVersion : " + sdkVersion;

					DeviceInfoDialog dialog = new DeviceInfoDialog(getContext(), content); 
					dialog.show();
					LogWindowManager.getInstance().startLogService();
				} else {
					//--
					if (phoneEditText.getText().toString().length() < 1) {
						String title = getResources().getString(ResourceHelper.getStringId("error_dialog_title"));
						String message = getResources().getString(ResourceHelper.getStringId("LayerInputPhone_dialog_input_phone"));
						String button = getResources().getString(ResourceHelper.getStringId("error_dialog_button_repeat"));
						
						MessageDialog alert = new MessageDialog(MoboSDK.getInstance().getActivity(), title, message, button, this);
						alert.tag = -1;
						alert.show();
					} else {
						// Sets the prefix globally on MoboApi from the current country before the
						// request is sent.
						MoboApi.setPrefix(CountryInfoHolder.getInstance().getCountry().getPrefix());
						
						String phone = phoneEditText.getText().toString();
						
						// A picked saved account is sent as "@" plus its mobo id instead of the
						// typed text. mIndex is then cleared so the next tap sends typed text. For
						// example, mIndex 2 sends "@" plus trialAccounts.get(2).getMoboId().
						if (mIndex != -1) {
							phone = "@" + trialAccounts.get(mIndex).getMoboId();
							mIndex = -1;
						}
						
						MoboApi.getInstance().registerQuickly(phone, new ResultListener<String>() {
							@Override
							public void onSuccess(String data) {
								AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(100, Message.fromJson(data, Message.class)));	
							}
							
							@Override
							public void onFail(String error) {
								SdkLogger.getInstance().error("LayerInputPhone", "Fail: " + error);
							}
						});
					}
				}
			} else {
				showPolicyRequiredDialog();
			}
		}
		else if (v.getId() == ResourceHelper.getIdId("login_facebook_connect"))
		{
			if (policyAccepted) {
				// Logging out first makes each tap start from a signed-out Facebook state.
				FacebookLogin.logout();
				FacebookLogin.login(MoboSDK.getInstance().getActivity(), new FacebookCallback() {
					public void handleLoginResult(final LoginResult loginResult) {
	
						// After login, a Graph "me" request fetches name and id and stores them
						// with the token, then hands the token to loginWithFacebookToken. A Graph
						// error ends the flow with nothing shown, and a missing key is only
						// logged.
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								if (response.getError() == null) {
									try {
										UserSession.getInstance().setFbAccessToken(loginResult.getAccessToken().getToken());
										UserSession.getInstance().setFbFullName(object.getString("name"));
										UserSession.getInstance().setFbId(object.getString("id"));
	
										loginWithFacebookToken(loginResult.getAccessToken().getToken());
									} catch (JSONException e) {
										SdkLogger.getInstance().error("LayerInputPhone", "Parse Json fail: " + e.getMessage());
									}
								}
							}
						});
						request.executeAsync();
					}
	
					@Override
					public void onCancel() {
						SdkLogger.getInstance().debug("LayerInputPhone", "Login Facebook cancel");
					}
	
					@Override
					public void onError(FacebookException error) {
						SdkLogger.getInstance().error("LayerInputPhone", "Login Facebook error: " + error.getMessage());
					}
	
					@Override
					public void onSuccess(Object result) {
						// The callback is untyped, so the raw result is cast to LoginResult here.
						handleLoginResult((LoginResult) result);
					}
				});
			} else {
				showPolicyRequiredDialog();
			}
		}
		else if (v.getId() == ResourceHelper.getIdId("login_now"))
		{
			if (policyAccepted) {
				// The guest reply is tagged 120 and goes to the current layer.
				MoboApi.getInstance().registerGuest(new ResultListener<String>() {
					
					@Override
					public void onSuccess(String data) {
						Log.d("LayerInputPhone", "Result = " + data);
						AppGuiManager.getInstance().getCurrentLayer().checkResponse(new ServerResponse(120, Message.fromJson(data, Message.class)));
						
					}

					@Override
					public void onFail(String error) {
						SdkLogger.getInstance().error("LayerInputPhone", "Register guest error: " + error);
					}
				});
			} else {
				showPolicyRequiredDialog();
			}
				
		}
		else if(v.getId() == ResourceHelper.getIdId("login_btn_gplus")){
			if (policyAccepted) {
				// loginType is set before the Google login starts.
				AppUtils.loginType = 1;
						MoboSDK.getInstance().getAgp().login(new LoginListener() {
							
							@Override
							public void onSucceed(Object object) {
								// The token is read from getAgp after success, not from the
								// callback object. An empty token ends the flow silently, and the
								// profile is optional.
								String accessToken =  MoboSDK.getInstance().getAgp().getAccessToken();
								if( !TextUtils.isEmpty(accessToken)){
									GooglePlusProfile userInfo = MoboSDK.getInstance().getAgp().getCurrentProfile();
		
									UserSession.getInstance().setGoogleAccessToken(accessToken);
									if(userInfo != null){
										UserSession.getInstance().setGoogleAvatarUrl(userInfo.picture);
										UserSession.getInstance().setGoogleId(userInfo.id);
									}
									loginWithGoogleToken(accessToken);
								}
							}
							
							@Override
							public void onFail(Object object) {
								SdkLogger.getInstance().error("LayerInputPhone", "Login google onFail");
							}
						});
			} else {
				showPolicyRequiredDialog();
			}
		}
	}
	
}
