/*
 * Shows a timed welcome banner after login and then runs the post-login work. The constructor
 * stacks an animated background under an inflated welcome layout and calls setupLayout, which
 * sizes the layer, fires the login callback and fills in the texts. It then schedules a delayed
 * task that animates the background out, and the animation's finish callback calls finishWelcome.
 * finishWelcome hides the dialog and either reloads or wipes the cached chat data, depending on
 * whether the stored chat user matches the session user. It then sends pending referrer and key
 * data and may open a chat popup; static flags on AppUtils and this class are shared with other
 * layers.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.UserLevel;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MenuBackgroundView;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerState extends LayerBase {
	private TextView welcomeText, welcomeTextUsername, welcomeTextMytext;
	private MenuBackgroundView animationView;
	/**
	 * Set to true whenever a welcome layer is constructed.
	 */
	public static Boolean isShowing = false;
	/**
	 * Set by the account activation layers when the server reports the account already active.
	 */
	public static boolean activeAccountDone = false;

	public LayerState(Context context) {
		super(context);
		isShowing = true;
		// The background is added before the inflated layout, so it draws underneath the welcome
		// texts.
		animationView = new MenuBackgroundView(context);
		addView(animationView);
		parentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_layer_welcome_message"), null);
		addView(parentView);

		try {
			// The try/catch keeps a failing notify callback from aborting construction of the
			// layer.
			MoboSDK.getInstance().onSdkNotify("LoginSDK", -3, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			// setupLayout must run before the delayed task is posted, because that task reads the
			// TextView fields assigned there.
			setupLayout();

			showLayerFlag = false;

			// After 3 seconds, animate the layer out and hide the welcome texts
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					animationView.startAnimation(1, new MenuBackgroundView.OnFinishListener() {

						@Override
						public void onFinished() {
							finishWelcome();
						}
					});

					// The texts are hidden as soon as the exit animation starts, not when it ends.
					welcomeText.setVisibility(View.INVISIBLE);
					welcomeTextMytext.setVisibility(View.INVISIBLE);
					welcomeTextUsername.setVisibility(View.INVISIBLE);
					
				}
			}, 3000);



			AppGuiManager.getInstance().getMainDialog().getLayerContainer().setBackgroundColor(Color.TRANSPARENT);

			if (AppGuiManager.getInstance().getMainDialog() != null) {

				AppGuiManager.getInstance().getMainDialog().refreshLayer();
			}

		}
	}

	/**
	 * Converts using the horizontal physical dpi rather than the logical density: px = round(dp *
	 * xdpi / 160). For example, xdpi 320 and dp 60 give 120.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	private void finishWelcome() {
		AppGuiManager.getInstance().hideDialog();
		showLayerFlag = false;
		ChatApi.getInstance().cacheSessionKey();
		// Chat state is kept only for an active session with both notification flags set; every
		// other path wipes local chat data.
		if (UserSession.getInstance().isActive()) {
			if (NotificationSettings.getInstance().isMeButton() && NotificationSettings.getInstance().isGm()) {
				String current_id = ChatSettings.getInstance().getCurrentChatUserId();
				// If the stored chat user is the session user, the cached data is reloaded. If it
				// is null or another user, the data is cleared, and clearChatData records the
				// current user for the next login.
				if (current_id != null) {
					if (!current_id.equals(UserSession.getInstance().getUserId())) {
						clearChatData();
					} else {
						loadChatData();

						// setActive reads the user list just loaded, before the resets below run.
						ChatSettings.getInstance().setActive(ChatDatabase.getInstance().getUsers().isEmpty());
					}
				} else {
					clearChatData();
				}

				// These resets run whichever of the branches above was taken.
				ChatSettings.getInstance().setNumberOfChat("0");
				ChatDatabase.getInstance().clearUsers();
				ChatSettings.getInstance().getPendingIds().clear();

				ChatSettings.getInstance().setClientId("");
				// An open connection is closed first, so connectIfNeeded opens a fresh one after
				// the client id has been blanked.
				if (SmartfoxService.isConnected())
					SmartfoxService.close();
				SmartfoxService.connectIfNeeded();
			} else
				clearChatData();
		} else
			clearChatData();


		trackReferrer();
		sendAppsFlyerData();
		AppGuiManager.getInstance().resetChatViews();
		// The level is read now, and the posted task uses this captured value.
		final int level = UserLevel.getInstance().getLevel();
		if (AppUtils.showChatLayerOnLogin) {

			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The popup appears only below level 2 with the me-button flag set. With
					// neither mode flag set it uses mode 1; with the zero flag it uses 0, which
					// wins if both are set; otherwise it uses -1.
					if (level < 2) {
						if (NotificationSettings.getInstance().isMeButton()) {

							if (!AppUtils.chatLayerModeZero && !AppUtils.chatLayerModeNegative) {
								AppGuiManager.getInstance().showLayer(new ChatPopupView(MoboSDK.getInstance().getActivity(), 1));
							} else {
								if (AppUtils.chatLayerModeZero) {
									AppGuiManager.getInstance().showLayer(new ChatPopupView(MoboSDK.getInstance().getActivity(), 0));
								} else {
									AppGuiManager.getInstance().showLayer(new ChatPopupView(MoboSDK.getInstance().getActivity(), -1));
								}
							}
						}
					} 

				}
			});
		}
		// Both mode flags are one-shot: they are cleared after every welcome, whether or not a
		// popup was shown.
		AppUtils.chatLayerModeZero = false;
		AppUtils.chatLayerModeNegative = false;
	}

	private void trackReferrer() {
		// pendingUpdateChannel is cleared only on success. After a failure, the next login sends the
		// referrer again.
		if (AppUtils.pendingUpdateChannel) {
			String chan = RequestInfo.getInstance().getChannel();
			MoboSDK.getInstance().moboTracking(MoboSDK.getInstance().getActivity(), 4);
			String referrer = AppUtils.referrer;
			String accessToken = UserSession.getInstance().getAccessToken();
			MoboApi.getInstance().updateChannel(chan, referrer, accessToken, new ResultListener<String>() {
				@Override
				public void onSuccess(String results) {
					AppUtils.pendingUpdateChannel = false;
				}

				@Override
				public void onFail(String exception) {

				}
			});
		}
	}

	private void setWelcomeText() {
		if (UserSession.getInstance().isActive()) {
			// For an active session only the username line is filled; the other two texts keep
			// their layout values.
			String welcomeMessage = getContext().getResources().getString(ResourceHelper.getStringId("layer_well_come_message_wellcome_no_replace")) + " " + formatColorBold("#ff6c00", UserSession.getInstance().getDisplayName());
			welcomeTextUsername.setText(welcomeMessage);
		} else {
			// The inactive case fills all three lines, with the middle line padded with spaces.
			welcomeTextMytext.setText("                  ");
			welcomeText.setText(getContext().getResources().getString(ResourceHelper.getStringId("well_come_message_happy")));
			welcomeTextUsername.setText(getContext().getResources().getString(ResourceHelper.getStringId("layer_well_come_message_wellcome_not_active"))
					+ formatColorBold("#ff6c00", UserSession.getInstance().getDisplayName()));
		}

		// Each text was first stored as a raw string, so it is re-parsed with Html.fromHtml here
		// to render any HTML it contains as styled spans.
		welcomeTextUsername.setText(Html.fromHtml(welcomeTextUsername.getText().toString()), TextView.BufferType.SPANNABLE);
		welcomeTextMytext.setText(Html.fromHtml(welcomeTextMytext.getText().toString()), TextView.BufferType.SPANNABLE);

	}

	private void setupLayout() {
		DisplayMetrics dm = new DisplayMetrics();

		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float widthLayer, heightLayer;
		// The layer spans 96% of the screen width in portrait and 80% in landscape. For example,
		// 1080 px wide in portrait gives 1036.8.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			widthLayer = dm.widthPixels * .96f;
		} else {
			widthLayer = dm.widthPixels * .8f;
		}

		BitmapFactory.Options op = new BitmapFactory.Options();
		// Decoding at density 160 makes the bitmap height come out in dp-like units, which is why
		// it is passed through dpToPx below.
		op.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

		Bitmap bitmap = BitmapFactory.decodeResource(MoboSDK.getInstance().getActivity().getResources(), ResourceHelper.getDrawableId("sdk_mobo_bubblemobo_1_active"), op);
		if (bitmap == null) {
			// If the bubble drawable fails to decode, the height falls back to 60 dp.
			heightLayer = dpToPx(60);
		} else {
			heightLayer = dpToPx(bitmap.getHeight()) + dpToPx(16);
		}

		// Both offsets are 2% of the screen width, which is 21.6 px on a 1080 px screen.
		AppGuiManager.getInstance().resizeLayer(dm.widthPixels * 0.02f, dm.widthPixels * 0.02f, widthLayer, heightLayer);

		ImageView image = (ImageView) parentView.findViewById(ResourceHelper.getIdId("logo_image"));
		welcomeText = (TextView) parentView.findViewById(ResourceHelper.getIdId("welcome_text"));
		welcomeTextUsername = (TextView) parentView.findViewById(ResourceHelper.getIdId("welcome_text_username"));
		welcomeTextMytext = (TextView) parentView.findViewById(ResourceHelper.getIdId("welcome_text_mytext"));
		// The login listener fires here, during construction, before the welcome texts are set.
		notifyLogin(UserSession.getInstance().getAccessToken());

		setWelcomeText();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
		// The logo is a square of the layer height minus 16 raw pixels, with 8 px margins. These
		// are pixels, not dp.
		params.width = params.height = (int) heightLayer - 16;
		params.leftMargin = 8;
		params.topMargin = 8;
		image.setLayoutParams(params);

		AppUtils.applyFontToViews(parentView);
	}

	private void sendAppsFlyerData() {

		// Sends the session key only while the preference entry is empty. That entry is written
		// only when the server replies with the checked code, so failures and other replies let
		// the next login retry.
		if (TextUtils.isEmpty(Preference.getInstance().get("mobo_sdk_appsflyer"))) {
			String key = UserSession.getInstance().getAppsFlyerKey();

			if (key != null && !"".equals(key)) {
				String accessToken = UserSession.getInstance().getAccessToken();

				MoboApi.getInstance().sendAppsFlyer(key, accessToken, new ResultListener<String>() {

					@Override
					public void onSuccess(String results) {
						// The reply is parsed as JSON; a null message is ignored.
						Message msg = Message.GSON.fromJson(results, Message.class);
						if (msg != null) {
							String code = msg.getCode();
							if ("500220".equals(code)) {
								UserSession.getInstance().setAppsFlyerKey("");
								Preference.getInstance().save("mobo_sdk_appsflyer", "1");
							}
						}
					}

					@Override
					public void onFail(String exception) {
					}
				});
			}

		}
	}

	private void loadChatData() {
		ChatDatabase.getInstance().refresh();
		List<CachedFriend> friends = ChatDbHelper.loadAllChatEntities();
		if (friends != null) {
			ChatDatabase.getInstance().addUsers(friends);
		}
		List<GroupInfo> rooms = ChatDbHelper.loadRecentChats();
		if (rooms != null) {
			ChatDatabase.getInstance().addRooms(rooms);
		}

		List<ChatConversation> groups = ChatDbHelper.loadAllChatItems();

		if (groups != null) {
			for (ChatConversation c : groups) {
				if (c.getIsAdmin() == 1) {
					ChatDatabase.getInstance().addGroups(groups);
				}
			}
		}
		List<MoboAdmin> admins = ChatDbHelper.loadAllChatRecords();
		if (admins != null) {
			ChatDatabase.getInstance().addAdmins(admins);
		}
		List<MoboMessage> friends_temp = ChatDbHelper.loadAllChatRecordItems();
		if (friends_temp != null) {
			ChatDatabase.getInstance().addMembers(friends_temp);
		}
	}

	/**
	 * Wipes the persisted and in-memory chat data and sets the current chat user to the session
	 * user, so the next login by the same user takes the reload path.
	 */
	private void clearChatData() {
		MoboSDK.getInstance().getDaoSession().clearData();
		ChatDatabase.getInstance().refresh();
		ChatSettings.getInstance().setNumberOfChat("0");
		ChatSettings.getInstance().setUploadContact("0");
		ChatSettings.getInstance().setCurrentChatUserId(UserSession.getInstance().getUserId());
		ChatSettings.getInstance().setActive(true);
	}

	public void notifyLogin(String accessToken) {
		try {
			// Any exception thrown while fetching or calling the listener is printed and
			// swallowed, so the welcome setup continues.
			MoboSDK.getInstance().getOnLoginListener().onLoginListener(accessToken);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
