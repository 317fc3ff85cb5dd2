package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

/**
 * Adapter for the group member list. The holder is kept in the view tag, and the caller's list is
 * used without a copy.
 */
public class GroupMemberAdapter extends BaseAdapter {
	private Context mContext;
	private List<ChatItem> members;
		
	public GroupMemberAdapter(Context context, List<ChatItem> members) {
		mContext = context;
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberHolder holder = null;
		// A reused view without a tag is inflated again, so only a MemberHolder is ever cast.
		if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_setting_group_member_list_item"), parent, false);
				holder = new MemberHolder();
				
				holder.avatarView = ((ViewCircleImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_setting_group_member_list_item_iv_avatar_info")));
				holder.nameView = ((TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_setting_group_member_list_item_tv_name")));
				holder.dashLine = ((RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_setting_group_member_list_item_rl_dashline")));
				
				convertView.setTag(holder);
		} else
			holder = (MemberHolder) convertView.getTag();

		ChatItem item = members.get(position);
		if (item != null) {
			// AvatarInfo
			String imageUrl = ChatUtils.toAbsoluteThumbnailUrl(item.getAvatar());
			holder.avatarView.setImageUrl(imageUrl);
			// Name
            holder.nameView.setText(item.getName() == null ? item.getFullName() : item.getName());
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	/**
	 * Replaces the list reference; notifyDataSetChanged makes the list rebind from the new data.
	 */
	public void updateMembers(List<ChatItem> members) {
		this.members = members;
		notifyDataSetChanged();
	}

	private static class MemberHolder {
		ViewCircleImageView avatarView;
		TextView nameView;
		RelativeLayout dashLine;
	}
}
