/*
 * Feeds a list of ChatItem members into a list view, one row per member, each showing a circular
 * avatar and a name. Rows are inflated once and then recycled: a new row's child views are found
 * and stored in a ViewHolder tag, and getView reuses them for any later position.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

public class MemberAdapter extends BaseAdapter {
	private static String TAG = "AdapterMenuChatSettingGroupMembers";

	/**
	 * Held by reference, not copied. It must be non-null, since getCount reads its size.
	 */
	private List<ChatItem> members;
	private Context mContext;

	public MemberAdapter(Context mContext, List<ChatItem> members) {
		this.mContext = mContext;
		this.members = members;
	}

	@Override
	public int getCount() {
		return this.members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with a member when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A fresh row is inflated with attachToRoot false because the list view attaches it
		// itself; parent is still passed so the row's layout params resolve.
		if (convertView == null) {
			convertView = LayoutInflater
					.from(mContext)
					.inflate(
							ResourceHelper
									.getLayoutId("sdk_mobo_menu_chat_setting_group_member_item"),
							parent, false);

			holder = new ViewHolder();

			holder.avatarView = (ViewCircleImageView) convertView
					.findViewById(ResourceHelper
							.getIdId("sdk_mobo_menu_chat_setting_group_member_item_iv_avatar"));

			holder.nameView = (TextView) convertView
					.findViewById(ResourceHelper
							.getIdId("sdk_mobo_menu_chat_setting_group_member_item_tv_name"));

			convertView.setTag(holder);
		}

		else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatItem member = members.get(position);
		// A null member or name leaves that view as it is; a null avatar clears the picture.
		if (member != null) {
			if (member.getAvatar() != null) {
				// The stored avatar value is turned into a full thumbnail URL through ChatUtils
				// before the view loads it.
				String thumbnailUrl = ChatUtils.toAbsoluteThumbnailUrl(member
						.getAvatar());

				holder.avatarView.setImageUrl(thumbnailUrl);
			} else {
				holder.avatarView.setImageUrl(null);
			}

			if (member.getName() != null) {
				holder.nameView.setText(member.getName());
			}
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {

		// All rows share one layout, so any recycled view can serve any position and the
		// ViewHolder cast in getView holds.
		return 1;
	}

	private static class ViewHolder {
		ViewCircleImageView avatarView;
		TextView nameView;
	}

}
