package vn.lanbevan.mobo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ServerResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.core.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.Message;

/**
 * Base for the SDK's dialog layers. Constructing one sets showLayerFlag and resizes the shared
 * layer container.
 */
public class LayerBase extends RelativeLayout implements View.OnClickListener {
	public View parentView;

	public Button backButon;
	public Button closeButton;
	
	private int prevAdjust = -1;
	private int baseY = -1;
	
	public static boolean showLayerFlag = false;
	
	public String name = "";

	public LayerBase(Context context) {
		super(context);
		initView();
		initStandarLayoutParams(context);
	}

	public static void resetEditText(final EditText editText, String...strings) {
	}
	
	/**
	 * Makes the first and the last occurrence of each string bold. Middle occurrences stay plain.
	 * An empty string matches at index 0 and adds an empty span.
	 */
	public static void bold(TextView textView, String... str) {
		String text = textView.getText().toString();
	    SpannableString spannable = new SpannableString(text);
	    for (String string : str) {
	    	int start_index = text.indexOf(string);
	    	int size = string.length();
	    	if(start_index != -1) {
	    		spannable.setSpan(new StyleSpan(Typeface.BOLD), start_index, start_index + size, 0);
	    	}
			
			start_index = text.lastIndexOf(string);
			if(start_index != -1) {
				spannable.setSpan(new StyleSpan(Typeface.BOLD), start_index, start_index + size, 0);
			}
		}
	    textView.setText(spannable);
	}

	public void checkResponse(ServerResponse serverResponse) {
		// A missing response or message shows a network error dialog. The tag -100 set on the new
		// local object is never seen by the caller.
		if (serverResponse == null || serverResponse.getMessage() == null) {
			serverResponse = new ServerResponse();
			serverResponse.setTag(-100);
			AppGuiManager.getInstance().showOKDialog(
					getResources().getString(
							ResourceHelper.getStringId("error_dialog_network_fail")),
					getResources().getString(ResourceHelper.getStringId("error_dialog_title")),
					getResources().getString(ResourceHelper.getStringId("error_dialog_button")));
			return;
		}
	}

	public void backButtonPressed() {
	}

	public void closeButtonPressed() {
		showLayerFlag = false;
		AppGuiManager.getInstance().hideDialog();
		
		ChatUtils.onLayerClosed();
		name = "";

		try {
			// If the unread count is null or not a number, parseInt throws, the error is logged
			// and no broadcast is sent.
			sendNotifyBroadcast("", "empty", "NON_UNREAD", Integer.parseInt(ChatSettings.getInstance().getNumberOfChat()));
		} catch (Exception e) {
			SdkLogger.getInstance().error("LayerBase", "closeButtonPressed Error: " + e.getMessage());
		}
	}
	
	private static void sendNotifyBroadcast(String id, String message, String type, int number) {
		try {
			String json = "";
			
			if ("NON_UNREAD".equals(type)) {
				json = "{\"type\":\"NON_UNREAD\",\"name\":\"\", \"message\":\"\", \"number\":" + number + "}";
				Intent intent = new Intent();
				intent.setAction(ChatUtils.getInstance().chatActionName);
				intent.putExtra("message", json);
				MoboSDK.getInstance().getActivity().sendBroadcast(intent);
			} else {
				// Without an id, the broadcast still goes out, but its message is an empty string.
				if (id != null && !id.isEmpty()) {
					CachedFriend cachedFriend = ChatDatabase.getInstance()
							.getUser(Long.valueOf(id));
					
					ChatMessage msg = new ChatMessage();
					msg.setMessage("<font color='#FF8000'>"
							+ cachedFriend.getName() + ": </font>" + message);
					
					String unreadMessage = ChatSettings.getInstance().getNumberOfChat();
					if (unreadMessage == null || unreadMessage.isEmpty()) {
						unreadMessage = "0";
					}
					msg.setNumber(unreadMessage);
					msg.setType(type);
					json = Message.GSON.toJson(msg);
				}

				Intent intent = new Intent();
				intent.setAction(ChatUtils.getInstance().chatActionName);
				intent.putExtra("message", json);
				MoboSDK.getInstance().getActivity().sendBroadcast(intent);
			}
		} catch (Exception e) {
			SdkLogger.getInstance()
					.error("LayerBase",
							"updateNotifyMessage Error: " + e.getMessage());
		}
	}

	public void initStandarLayoutParams(Context context) {
		
		// All layers share one container, so each new layer changes its background and size.
		AppGuiManager.getInstance().getMainDialog().getLayerContainer().setBackgroundDrawable(MoboSDK.getInstance().getActivity().getResources().getDrawable(ResourceHelper.getDrawableId("sdk_mobo_bogoc_dialog")));
		DisplayMetrics displayMetrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int realWidth = displayMetrics.widthPixels;
		int realHeight = displayMetrics.heightPixels;
		// A centred square with a side of 90% of the shorter screen side: on 1080x1920, side =
		// 972, x = 54, y = 474.
		int side = (int) (Math.min(realWidth, realHeight) * 0.90);
		int x = realWidth / 2 - side / 2;
		int y = realHeight / 2 - side / 2;
		AppGuiManager.getInstance().resizeLayer(x, y, side, side);
	}

	protected void initView() {
		showLayerFlag = true;
	}
	
	/**
	 * An offset of -1 puts the container back at its saved top margin. Any other value moves it up
	 * by that many pixels. baseY keeps the margin from before the first move.
	 */
	public void moveViewUp(int offsetHeight) {
		ViewGroup holder = AppGuiManager.getInstance().getMainDialog().getLayerContainer();
		MarginLayoutParams lp = (MarginLayoutParams) holder.getLayoutParams();

		// Adjust when the state changes, or when a new offset replaces an earlier one
		boolean isAdjust = ((offsetHeight == -1) ? prevAdjust != -1 : prevAdjust == -1);
		// A new offset replaces the earlier one, so the margin is first put back to baseY.
		if (offsetHeight != -1 && prevAdjust != -1) {
			lp.topMargin = baseY;
			isAdjust = true;
		}
		if (baseY == -1)
			baseY = lp.topMargin;

		if (isAdjust) {
			prevAdjust = offsetHeight;
			if (offsetHeight != -1) {
				lp.topMargin = -(prevAdjust);
			} else {
				lp.topMargin = (baseY);
				// baseY is cleared so the next move saves the margin again.
				baseY = -1;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButon)
			backButtonPressed();
		if (v == closeButton)
			closeButtonPressed();
	}
	
	/**
	 * Format text as html with customize color and bold.
	 * @param color The color of text.
	 * @param text The text to displays.
	 * @return A html text.
	 */
	public String formatColorBold(String color, String text) {
		return ("<font color='" + color + "'><b>" + text + "</b></font>");
	} 
}
