/*
 * Builds the account settings screen as a layer: it inflates one layout and wires a notification
 * switch, a collapsible language list and a policy-agreement text, then sizes the layer to 90% of
 * the screen and attaches the view. Picking a language stores it through AppGuiManager and shows a
 * fresh instance in place of this one, so the screen is built again. The static languageChanged
 * flag carries across that swap. The back button reads the flag and, if it is set, sends the
 * stored language to the chat server, then refreshes system conversations into the local chat
 * database. The notification state lives in Preference under MeButtonView.notifyAction, and
 * getOnOffSaveData reads it for both the title and the dialog.
 */
package vn.lanbevan.mobo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.SystemConversationItem;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.PreferenceStore;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * Account setting layer
 * 
 **/
public class AccountSettingLayer extends LayerBase implements OnClickListener {

	private TextView notificationTitle;
	private TextView policyText;
	private RelativeLayout notificationLayout;
	private RelativeLayout languageLayout;
	private RelativeLayout countryLayout;
	private ListView countryList;
	private ImageView countryArrow;
	private ImageView countryAvatar;
	private TextView countryName;
	private LanguageAdapter countryAdapter;
	private LinearLayout backButton;
	private LinearLayout closeButton;
	private TextView title;
	/**
	 * Static, so it outlives the instance swap done on each language pick and the new instance's
	 * back button can still read it; it is set true when the picked position differs from the
	 * stored language code.
	 */
	private static boolean languageChanged = false;

	public AccountSettingLayer(Context context) {
		super(context);
		parentView = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId("sdk_mobo_setting"), null);

		notificationTitle = (TextView) parentView.findViewById(ResourceHelper
				.getIdId("tv_tb_tt"));
		policyText = (TextView) parentView.findViewById(ResourceHelper
				.getIdId("mobo_setting_tv_policy_agreement"));
		notificationLayout = (RelativeLayout) parentView.findViewById(ResourceHelper.getIdId("layout_thongbao"));
		languageLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
				.getIdId("re_layout_language_parent"));
		countryLayout = (RelativeLayout) parentView.findViewById(ResourceHelper
				.getIdId("re_country_layout"));
		countryList = (ListView) parentView.findViewById(ResourceHelper
				.getIdId("list_country"));
		countryArrow = (ImageView) parentView.findViewById(ResourceHelper
				.getIdId("img_arrow_down"));
		countryAvatar = (ImageView) parentView.findViewById(ResourceHelper
				.getIdId("img_contry_avatar"));
		countryName = (TextView) parentView.findViewById(ResourceHelper
				.getIdId("tv_country_name"));
		backButton = (LinearLayout) parentView.findViewById(ResourceHelper
				.getIdId("sdk_mobo_header_menu_back_arrow_ll_back"));
		closeButton = (LinearLayout) parentView.findViewById(ResourceHelper
				.getIdId("sdk_mobo_header_menu_back_arrow_ll_close"));
		title = (TextView) parentView.findViewById(ResourceHelper
				.getIdId("sdk_mobo_header_menu_back_arrow_tv_title"));
		
		// The adapter is built from the SDK's activity, not from the context passed to this
		// constructor.
		countryAdapter = new LanguageAdapter(MoboSDK.getInstance().getActivity());
		countryList.setAdapter(countryAdapter);
		
		title.setText(MoboSDK.getInstance()
				.getActivity()
				.getString(
						ResourceHelper
								.getStringId("layeraccount_account_setting")));
		title.setTypeface(null, Typeface.NORMAL);
		// Only the row at the current language code is marked checked, and its icon and name fill
		// the header. Example: code 1 with 3 rows checks row 1 and clears rows 0 and 2. A code at
		// or beyond the row count leaves the rows and the header as they are.
		int languageCode = AppGuiManager.getInstance().getLanguageCode();
		if (languageCode < countryAdapter.getCount()) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				if (i == languageCode) {
					countryAdapter.setLanguageChecked(i, true);
				} else {
					countryAdapter.setLanguageChecked(i, false);
				}
			}
			countryAdapter.notifyDataSetChanged();
			// The adapter item is cast to an Integer and used as a drawable resource id.
			countryAvatar.setImageResource((Integer) countryAdapter.getItem(languageCode));
			countryName.setText(countryAdapter.getLanguageName(languageCode));
		}
		
		// The id check only passes for this same layout, so every tap on it opens the notification
		// dialog.
		notificationLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == ResourceHelper.getIdId("layout_thongbao")) {
					showNotificationDialog();
				}
			}
		});
		
		languageLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the language list; the arrow shows down while the list is hidden and up
				// while it is shown.
				if (countryLayout.getVisibility() == View.VISIBLE) {
					countryLayout.setVisibility(View.GONE);
					countryArrow.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowdown"));
				} else {
					countryLayout.setVisibility(View.VISIBLE);
					countryArrow.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_list_arrowup"));
				}
			}
		});
		
		countryList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stays -1 when the stored value is not an int, so any picked position then counts
				// as a change.
				int currentLanguageCode = -1;
				try {
					currentLanguageCode = PreferenceStore.getInt("mobo_language");
				} catch (ClassCastException ex) {
					SdkLogger.getInstance().error("LayerSetting", "get language code fail!");
				}
				// The list position is used directly as the language code.
				languageChanged = currentLanguageCode != position;
				AppGuiManager.getInstance().changeLanguage(position);
				// A new instance rebuilds every text with the new language; the static flag
				// reaches it unchanged.
				AppGuiManager.getInstance().showLayer(new AccountSettingLayer(MoboSDK.getInstance().getActivity()));
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppGuiManager.getInstance().showLoadingView(3);
				try {
					// Work is done only after a language pick; otherwise the handler just shows
					// the loading view.
					if (languageChanged) {
						int languageCode = -1;
						try {
							languageCode = PreferenceStore.getInt("mobo_language");
						} catch (ClassCastException ex) {
							SdkLogger.getInstance().error("LayerSetting", "get language code fail!");
						}
						// Sends the stored code, or -1 if it could not be read. The system
						// conversation refresh starts only after this call succeeds.
						ChatApi.getInstance().updateUserInfo(languageCode, new ResultListener<String>() {

							@Override
							public void onFail(String message) {
								SdkLogger.getInstance().error("LayerSetting", "updateUserInfo onFail: " + message);
							}

							@Override
							public void onSuccess(String messageString) {
								try {
									ChatApi.getInstance().getSystemConversation(new ResultListener<String>() {

										@Override
										public void onFail(String message) {
											SdkLogger.getInstance().error(
													"LayerSetting",
													"getSystemConversation Error: "
															+ message);
										}

										@Override
										public void onSuccess(String messageString) {
											try {
												Message message = Message.GSON
														.fromJson(messageString, Message.class);
												// Code "1" marks success. The data is RC4-decrypted
												// with the chat session key and then parsed as a
												// list of SystemConversationItem.
												if ("1".equals(message.getCode())) {
													final String rc4Key = ChatSettings
															.getInstance()
															.getSessionKey();
													String decryptData = SecurityUtils
															.decryptRC4(
																	rc4Key,
																	message.getData().toString());
													Type collectionType = new TypeToken<List<SystemConversationItem>>() {
													}.getType();
													List<SystemConversationItem> systemConversationItems = Message.GSON
															.fromJson(decryptData, collectionType);
													if (systemConversationItems != null) {
														// Every returned room is saved with isShown 1 and
														// isRead 0; a null list saves nothing.
														for (SystemConversationItem item : systemConversationItems) {
															MoboAdmin chatAdmin = item
																	.getRoom();
															chatAdmin.setIsShown(1);
															chatAdmin.setIsRead(0);
															ChatDatabase
																	.getInstance()
																	.putAdmin(chatAdmin);
														}
													}
												}
											} catch (Exception ex) {
												SdkLogger.getInstance()
														.error("LayerSetting",
																"getSystemConversations Error: "
																		+ ex.getMessage());
											}
										}
									});
								} catch (Exception ex) {
									SdkLogger.getInstance()
											.error("LayerSetting",
													"getSystemConversation Error: "
															+ ex.getMessage());
								}
							}
						});
					}
				} catch (Exception ex) {
					SdkLogger.getInstance().error("LayerSetting", "updateUserInfo Error: " + ex.getMessage());
				}
			}
		});
		
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeButtonPressed();
			}
		});
		
		// The policy string is HTML. Each URLSpan in it is swapped for a ClickableSpan, and
		// LinkMovementMethod is needed for the TextView to pass taps to those spans.
		CharSequence text = Html.fromHtml(MoboSDK.getInstance().getActivity()
                .getString(ResourceHelper.getStringId("mobo_policy_agreement")));
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        URLSpan[] urls = ssb.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            linkifySpan(ssb, span);
        }
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(ssb);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		// The layer takes 90% of each screen dimension and is centred. Example: 1080x1920 gives
		// 972x1728 at x=54, y=96.
		int width = (int) (displaymetrics.widthPixels * 0.9);
		int height = (int) (displaymetrics.heightPixels * 0.9);
		int x = (displaymetrics.widthPixels / 2) - width / 2;
		int y = (displaymetrics.heightPixels / 2) - height / 2;

		AppGuiManager.getInstance().resizeLayer(x, y, width, height);
		
		// Sets the notification title from the saved switch state before the view is shown.
		updateNotificationTitle();

		addView(parentView);
	}

	/**
     * Replaces the URL span with a clickable span that opens the terms page
     * in a full-screen web view.
     */
    private void linkifySpan(SpannableStringBuilder ssb, final URLSpan span) {
        // The new span takes the old span's start, end and flags, so it covers exactly the same
        // text; the URLSpan is then removed so only the new span remains on that range.
        int start = ssb.getSpanStart(span);
        int end = ssb.getSpanEnd(span);
        ssb.subSequence(start, end).toString();
        int flags = ssb.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The span's own URL only decides whether a tap does anything. The page that opens
                // is a fixed address with the platform, version, app name and language from
                // RequestInfo added as query parameters.
                if (span.getURL() != null && !span.getURL().isEmpty()) {
                    String nonOrganicURL = "http://misc.portal.example/dieu-khoan-su-dung"
                            + "?platform=android"
                            + "&version=" + RequestInfo.getInstance().getVersion()
                            + "&app=" + RequestInfo.getInstance().getAppName()
                            + "&lang=" + RequestInfo.getInstance().getLanguage();
                    Utilities.openFullScreenWebview(nonOrganicURL);
                }
            }
        };
        ssb.setSpan(clickable, start, end, flags);
        ssb.removeSpan(span);
    }
	
	/**
	 * Reads the notification switch. With no saved value it uses the me_btn_notification_default
	 * boolean resource. A saved value goes through Boolean.parseBoolean, so any text other than
	 * "true" (in any case) reads as off. If reading throws, the negation of the resource default
	 * is returned.
	 */
	private Boolean getOnOffSaveData() {
		Boolean value = false;
		try {
			String onOffData = Preference.getInstance().get(
					MeButtonView.notifyAction);
			if (onOffData == null) {
				value = MoboSDK
						.getInstance()
						.getActivity()
						.getResources()
						.getBoolean(
								ResourceHelper
										.getBoolId("me_btn_notification_default"));
			} else {
				value = Boolean.parseBoolean(Preference.getInstance().get(
						MeButtonView.notifyAction));
			}
		} catch (Exception e) {
			value = !MoboSDK
					.getInstance()
					.getActivity()
					.getResources()
					.getBoolean(
							ResourceHelper
									.getBoolId("me_btn_notification_default"));
		}
		return value;
	}
	
	private void updateNotificationTitle() {
		// The title uses the "off" string while the switch is off and the plain string while it is
		// on.
		if (!getOnOffSaveData()) {
			notificationTitle.setText(MoboSDK
					.getInstance()
					.getActivity()
					.getString(
							ResourceHelper
									.getStringId("sdk_mobo_gamelist_account_tb_tt_off")));
		} else {
			notificationTitle.setText(MoboSDK
					.getInstance()
					.getActivity()
					.getString(
							ResourceHelper
									.getStringId("sdk_mobo_gamelist_account_tb_tt")));
		}
	}
	
	/**
	 * Receives the new switch value from the dialog; onSuccess stores it as the text "true" or
	 * "false" and refreshes the title.
	 */
	private ResultListener<Boolean> notificationToggleListener = new ResultListener<Boolean>() {

		@Override
		public void onSuccess(Boolean response) {
			saveNotificationSetting((Boolean) response);
		}

		@Override
		public void onFail(String message) {

		}
		
		public void saveNotificationSetting(Boolean isOn) {
			//set onoff to preference
			Preference.getInstance().save(MeButtonView.notifyAction,String.valueOf(isOn));
			updateNotificationTitle();
		}
	};
	
	/**
	 * Display notification dialog
	 */
	public Dialog showNotificationDialog() {
		// Reuses the chat error menu layout. The retry row becomes the toggle, labelled "turn on"
		// while the switch is off and "turn off" while it is on. The delete row becomes cancel,
		// and the destroy row and the divider are hidden.
		final Activity parentActivity = MoboSDK.getInstance().getActivity();
		final Dialog dialog = new Dialog(parentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_chat_error_menu"));
		dialog.setCancelable(true);
		TextView tvRetryOption = (TextView) dialog.findViewById(ResourceHelper.getIdId("sdk_mobo_dialog_chat_error_tv_retry"));
		TextView tvDeleteOption = (TextView) dialog.findViewById(ResourceHelper.getIdId("sdk_mobo_dialog_chat_error_tv_delete"));
		TextView tvDestroyOption = (TextView) dialog.findViewById(ResourceHelper.getIdId("sdk_mobo_dialog_chat_error_tv_destroy"));
				
		TextView dashlone = (TextView) dialog.findViewById(ResourceHelper.getIdId("dashlone"));
		// Set text for option
		if (!getOnOffSaveData()) {
			tvRetryOption.setText(MoboSDK
					.getInstance()
					.getActivity()
					.getString(
							ResourceHelper
									.getStringId("sdk_mobo_gamelist_account_tb_tt_dialog_on")));
		} else {
			tvRetryOption.setText(MoboSDK
					.getInstance()
					.getActivity()
					.getString(
							ResourceHelper
									.getStringId("sdk_mobo_gamelist_account_tb_tt_dialog_off")));
		}
		tvDeleteOption.setText(MoboSDK
				.getInstance()
				.getActivity()
				.getString(
						ResourceHelper
								.getStringId("sdk_mobo_gamelist_account_tb_tt_dialog_cancel")));
		
		// TV Retry
		tvRetryOption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the opposite of the current value, read fresh at tap time, then closes
				// the dialog.
				notificationToggleListener.onSuccess((Boolean) (!getOnOffSaveData()));
				dialog.dismiss();
			}
		});
		// TV Delete
		tvDeleteOption.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		tvDeleteOption.setTextColor(Color.parseColor("#DF013A"));
		// Hide destroy option
		tvDestroyOption.setVisibility(View.GONE);
		// Hide Dashlone
		dashlone.setVisibility(View.GONE);
		dialog.show();
		// Returns the dialog that is already shown, so callers can dismiss it.
		return dialog;
	}

}
