/*
 * Placeholder panel that picks an icon and message by view type. Type 0 shows the game-list
 * maintenance message that GameListView stored in ChatSettings, type 1 the unsupported-chat text
 * and type 2 the unsupported-event text.
 */
package vn.lanbevan.mobo.view.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.util.ResourceHelper;

public class UnsupportedView extends RelativeLayout {

	private ImageView icon;
	private TextView contentText;
	private int type = 0;

	public UnsupportedView(Context context, int viewType) {
		super(context);
		this.type = viewType;
		LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_gamelist_unsupport"), this);
		icon = (ImageView) findViewById(ResourceHelper.getIdId("img_unsupport_ico"));
		contentText = (TextView) findViewById(ResourceHelper.getIdId("tv_unsupport_content"));
		showType(type);
	}

	/**
	 * Any other type leaves the icon and text as the inflated layout defines them. Types 1 and 2
	 * pass a string resource id, so their text is resolved from resources.
	 */
	private void showType(int viewType) {
		switch (viewType) {
		case 0:
			icon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_game_off"));
			contentText.setText(ChatSettings.getInstance().getGameListMaintenanceMessage());
			break;
		case 1:
			icon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_chat_off"));
			contentText.setText(ResourceHelper.getStringId("Game_system_unsupport_chat"));
			break;
		case 2:
			icon.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_event_off"));
			contentText.setText(ResourceHelper.getStringId("Game_system_unsupport_event"));
			break;
		default:
			break;
		}
	}

}
