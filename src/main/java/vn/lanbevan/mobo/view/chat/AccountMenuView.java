/*
 * Builds the account menu panel from the SDK's account layout and routes its taps. The constructor
 * loads the shared font from the MoboSDK activity's assets, inflates the layout into this view and
 * calls initLayout. initLayout finds the child views, shows or hides rows from UserSession's
 * active and multi flags, and fills the not-active messages with the user id. onClick drops clicks
 * that AppUtils.isDoubleClick rejects. Otherwise it opens a layer through AppGuiManager, starts
 * the connection and device-authorization path, or checks the stored phone number with MoboApi
 * before choosing an activation layer. The MoboSDK activity must be set before construction, since
 * the font and strings come from it.
 */
package vn.lanbevan.mobo.view.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.ActiveAccountLayer;
import vn.lanbevan.mobo.view.ActivePhoneInvalidLayer;
import vn.lanbevan.mobo.view.AccountSettingLayer;
import vn.lanbevan.mobo.view.ChangePasswordLayer;
import vn.lanbevan.mobo.view.ChatPopupView;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.sdk.event.utils.Utilities;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The view is its own click listener, so one onClick covers every registered row and both activate
 * buttons.
 */
public class AccountMenuView extends RelativeLayout implements
		View.OnClickListener {
	private RelativeLayout notificationLayout, policyLayout;
	private RelativeLayout chatLayout;
	private RelativeLayout changePasswordRow;
	private RelativeLayout logoutLayout;
	private RelativeLayout changePassLayout;
	private RelativeLayout activateLayout;
	private RelativeLayout linkLayout;
	private RelativeLayout dashLine;
	private LinearLayout noMessageLayout;
	private TextView welcomeText;
	private TextView userIdText;
	private TextView userIdText2;
	private TextView logoutText;
	private ScrollView contentScroll;
	private TextView noMessageText;
	private TextView noMessageText2;
	private Button activateButton;
	private Button activateButton2;
	/**
	 * Overwritten with the double-click check on every click and read only inside onClick.
	 */
	private boolean blocked = false;
	/**
	 * Created once per view in the constructor and applied to the header, id, logout and first
	 * message texts.
	 */
	private Typeface typeface;

	public AccountMenuView(Context context) {
		super(context);

		// Must come before initLayout, which applies this typeface to several text views.
		typeface = Typeface.createFromAsset(MoboSDK.getInstance().getActivity()
				.getAssets(), AppUtils.fontPath);

		// Inflating with this view as root attaches the layout's children directly here, so
		// initLayout's findViewById calls can reach them.
		LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId("sdk_mobo_gamelist_account"), this);

		initLayout();
	}

	/**
	 * Expects the layout to be inflated and the typeface loaded, which the constructor does first.
	 */
	private void initLayout() {
		notificationLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("layout_thongbao"));
		policyLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("layout_chinhsach"));
		chatLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("RelativeLayout1"));
		changePasswordRow = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("RelativeLayout2"));
		logoutLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("RelativeLayout3"));
		noMessageLayout = (LinearLayout) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_ll_no_message"));
		welcomeText = (TextView) findViewById(ResourceHelper
				.getIdId("well_come_text_header"));
		userIdText = (TextView) findViewById(ResourceHelper
				.getIdId("mobo_update_user_mobo_id"));
		userIdText2 = (TextView) findViewById(ResourceHelper
				.getIdId("mobo_update_user_mobo_id1"));
		logoutText = (TextView) findViewById(ResourceHelper
				.getIdId("tv_mobo_logout"));
		activateButton = (Button) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_btn_create_chat"));
		activateButton2 = (Button) findViewById(ResourceHelper
				.getIdId("sdk_mobo_menu_chat_btn_create_chat1"));
		contentScroll = (ScrollView) findViewById(ResourceHelper
				.getIdId("scroll_content"));
		noMessageText = (TextView) findViewById(ResourceHelper
				.getIdId("tv_nomessage"));
		noMessageText2 = (TextView) findViewById(ResourceHelper
				.getIdId("tv_nomessage1"));
		changePassLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("layout_dash_line_change_pass"));
		activateLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("layout_active_account"));

		welcomeText.setTypeface(typeface);
		userIdText.setTypeface(typeface);
		userIdText2.setTypeface(typeface);
		logoutText.setTypeface(typeface);
		noMessageText.setTypeface(typeface);

		// An inactive session hides the change-password row and its divider and shows the
		// activate-account section. An active session does the reverse. The chat row is shown in
		// both cases.
		if (!UserSession.getInstance().isActive()) {
			chatLayout.setVisibility(View.VISIBLE);
			changePasswordRow.setVisibility(View.GONE);
			changePassLayout.setVisibility(View.GONE);
			activateLayout.setVisibility(View.VISIBLE);
		} else {
			chatLayout.setVisibility(View.VISIBLE);
			changePasswordRow.setVisibility(View.VISIBLE);
			changePassLayout.setVisibility(View.VISIBLE);
			activateLayout.setVisibility(View.GONE);
		}

		chatLayout.setOnClickListener(this);
		changePasswordRow.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		notificationLayout.setOnClickListener(this);
		policyLayout.setOnClickListener(this);
		// This row and its dash line stay visible only for multi sessions, but the row gets the
		// shared listener either way.
		linkLayout = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("RelativeLayout4"));
		dashLine = (RelativeLayout) findViewById(ResourceHelper
				.getIdId("dash_line"));
		if (!UserSession.getInstance().isMulti()) {
			linkLayout.setVisibility(View.GONE);
			dashLine.setVisibility(View.GONE);
		}
		linkLayout.setOnClickListener(this);

		activateButton2.setOnClickListener(this);
		activateButton.setOnClickListener(this);

		// noMessageText2 gets the formatted not-active text whatever the session state. bold then
		// finds the user id inside that text.
		noMessageText2
				.setText(String
						.format(MoboSDK
								.getInstance()
								.getActivity()
								.getString(
										ResourceHelper
												.getStringId("menu_chat_account_not_active")),
								UserSession.getInstance().getUserId()));
		bold(noMessageText2, UserSession.getInstance().getUserId());
		// Only inactive sessions fill the first message, hide the no-message layout and show the
		// scroll content. Active sessions keep the visibilities set in the layout file.
		if (!UserSession.getInstance().isActive()) {
			noMessageText
					.setText(String
							.format(MoboSDK
									.getInstance()
									.getActivity()
									.getString(
											ResourceHelper
													.getStringId("menu_chat_account_not_active")),
									UserSession.getInstance().getUserId()));
			bold(noMessageText, UserSession.getInstance().getUserId());
			noMessageLayout.setVisibility(View.GONE);
			contentScroll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bolds the first and the last occurrence of each string in the view's current text, so call
	 * it after setText. Example: in "ID abc, confirm abc" with "abc", spans cover 3 to 6 and 16 to
	 * 19. With a single occurrence both spans cover the same range. A string that is not found
	 * adds no span, and a null entry makes indexOf throw.
	 */
	private void bold(TextView tview, String... contents) {
		String content = tview.getText().toString();
		SpannableString message = new SpannableString(content);
		for (String boldContent : contents) {
			int from = content.indexOf(boldContent);
			int lenght = boldContent.length();
			if (from != -1) {
				message.setSpan(new StyleSpan(Typeface.BOLD), from, from
						+ lenght, 0);
			}

			int to = content.lastIndexOf(boldContent);
			if (to != -1) {
				message.setSpan(new StyleSpan(Typeface.BOLD), to,
						to + lenght, 0);
			}

		}
		// Replaces the plain text with the styled copy.
		tview.setText(message);

	}

	@Override
	public void onClick(View view) {
		// A click reported as a double click is ignored in full.
		blocked = AppUtils.isDoubleClick();
		if (!blocked) {
			// This is a separate if, so the else-if chain below is still checked for the same
			// view.
			if (view.getId() == ResourceHelper.getIdId("layout_thongbao")) {
				AppGuiManager.getInstance().showLayer(
						new AccountSettingLayer(getContext()));
			}
			if (view.getId() == ResourceHelper.getIdId("RelativeLayout1")) {
				// Clears the chat-popup-shown flag before opening the chat popup in mode 1.
				ChatSessionManager.getInstance().setChatPopupShown(false);
				AppGuiManager.getInstance().showLayer(
						new ChatPopupView(getContext(), 1));

			} else if (view.getId() == ResourceHelper
					.getIdId("RelativeLayout2")) {
				ChatSessionManager.getInstance().setChatPopupShown(false);
				AppGuiManager.getInstance().showLayer(
						new ChangePasswordLayer(getContext()));
			} else if (view.getId() == ResourceHelper
					.getIdId("RelativeLayout3")) {
				// Logging out needs a connection according to AppUtils.checkConn. With one, it
				// clears the notice-view flag and calls checkAuthorizeDevice. Without one, it
				// shows the HTTP failure message.
				if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())) {
					ChatSessionManager.getInstance().setNoticeViewShown(false);
					AppUtils.checkAuthorizeDevice();
				} else {
					AppGuiManager.getInstance().showGetHttpFail();
				}
			} else if (view.getId() == ResourceHelper
					.getIdId("RelativeLayout4")) {
				// this entry has no click action
			} else if (view == activateButton) {
				// A null or empty phone number sends the user to the guest phone-input layer. Any
				// other number is checked with the server first.
				if (UserSession.getInstance().getPhoneNumber() == null
						|| "".equals(UserSession.getInstance().getPhoneNumber())) {
					AppGuiManager.getInstance().showLayer(
							new GuestInputPhoneLayer(MoboSDK.getInstance()
									.getActivity()));
						
				} else {
					MoboApi.getInstance().checkPhone(
							UserSession.getInstance().getPhoneNumber(),
							new ResultListener<String>() {

								@Override
								public void onFail(String error) {

								}

								@Override
								public void onSuccess(String result) {
									// An unparsable reply shows the HTTP failure message. A null
									// code or the code "500060" opens ActivePhoneInvalidLayer, and
									// any other code opens ActiveAccountLayer.
									Message msg = Message.fromJson(result,
											Message.class);
									if (msg == null) {
										AppGuiManager.getInstance()
												.showGetHttpFail();
									} else if (msg.getCode() == null
											|| "500060".equals(msg.getCode())) {
										AppGuiManager
												.getInstance()
												.showLayer(
														new ActivePhoneInvalidLayer(
																MoboSDK.getInstance()
																		.getActivity()));
									} else {
										AppGuiManager
												.getInstance()
												.showLayer(
														new ActiveAccountLayer(
																MoboSDK.getInstance()
																		.getActivity()));

									}
								}
							});
				}
			} else if (view == activateButton2) {
				// Same flow as for activateButton above.
				if (UserSession.getInstance().getPhoneNumber() == null
						|| "".equals(UserSession.getInstance().getPhoneNumber())) {
					AppGuiManager.getInstance().showLayer(
							new GuestInputPhoneLayer(MoboSDK.getInstance()
									.getActivity()));
				} else {
					MoboApi.getInstance().checkPhone(
							UserSession.getInstance().getPhoneNumber(),
							new ResultListener<String>() {

								@Override
								public void onFail(String error) {

								}

								@Override
								public void onSuccess(String result) {
									Message msg = Message.fromJson(result,
											Message.class);
									if (msg == null) {
										AppGuiManager.getInstance()
												.showGetHttpFail();
									} else if (msg.getCode() == null
											|| "500060".equals(msg.getCode())) {
										AppGuiManager
												.getInstance()
												.showLayer(
														new ActivePhoneInvalidLayer(
																MoboSDK.getInstance()
																		.getActivity()));
									} else {
										AppGuiManager
												.getInstance()
												.showLayer(
														new ActiveAccountLayer(
																MoboSDK.getInstance()
																		.getActivity()));

									}
								}
							});
				}
			} else if (view == policyLayout) {
				// Opens the terms page full screen, with the version, app name and language from
				// RequestInfo appended as query parameters.
				Utilities
						.openFullScreenWebview("http://misc.example/dieu-khoan-su-dung?platform=android&version="
								+ RequestInfo.getInstance().getVersion()
								+ "&app="
								+ RequestInfo.getInstance().getAppName()
								+ "&lang="
								+ RequestInfo.getInstance().getLanguage());
			}
		}
	}

}
