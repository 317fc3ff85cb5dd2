package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.chat.core.ChatFriend;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

/**
 * Adapter for the group compose list. Every row uses one layout, and a ComposeHolder is stored in
 * the view tag so a reused row skips the findViewById lookups.
 */
public class GroupComposeAdapter extends BaseAdapter {
	private Context mContext;
	private List<ChatFriend> groupItems;

	public GroupComposeAdapter(Context context, List<ChatFriend> items) {
		mContext = context;
		groupItems = items;
	}

	@Override
	public int getCount() {
		return groupItems.size();
	}

	@Override
	public Object getItem(int position) {
		return groupItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so an id names a different friend after updateItems reorders
		// or replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ComposeHolder holder = null;
		// A reused view that has no tag is inflated again instead of cast, so the cast below only
		// ever sees a ComposeHolder.
		if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_compose_list_group_item"), parent, false);
				holder = new ComposeHolder();
				
				holder.avatarView = ((ViewCircleImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_avatar_info")));
				holder.ownerIcon = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_owner")));
				holder.onlineIcon = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_on")));
				holder.nameView = ((TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_tv_name")));
				holder.dashLine = ((RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_rl_dashline")));
				holder.star1 = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star1")));
				holder.star2 = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star2")));
				holder.star3 = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star3")));
				holder.star4 = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star4")));
				holder.star5 = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star5")));
				
				holder.star1Blank = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star1_blank")));
				holder.star2Blank = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star2_blank")));
				holder.star3Blank = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star3_blank")));
				holder.star4Blank = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star4_blank")));
				holder.star5Blank = ((ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_list_group_item_iv_star5_blank")));
				
				convertView.setTag(holder);
		} else
			holder = (ComposeHolder) convertView.getTag();

		// A null entry in the list returns the row without binding any field.
		ChatFriend item = groupItems.get(position);
		if (item != null) {
			// AvatarInfo
			if (item.getAvatar() != null && !item.getAvatar().isEmpty()) {
				String avatarURL = ChatUtils.toAbsoluteThumbnailUrl(item.getAvatar());
				holder.avatarView.setImageUrl(avatarURL);
			} else {
				holder.avatarView.setImageUrl(null);
			}
			
			// Name
			if (item.getName() != null && !item.getName().isEmpty()) {
				holder.nameView.setText(item.getName());
			}
			
            // Rate
            if (item.getRate() != null && !item.getRate().isEmpty()) {
            	applyStars(holder, item.getRate());
            }
            
			// Owner or member
			if (item.getOwnerId() != null && !item.getOwnerId().isEmpty()) {
						String userSessionId = UserSession.getInstance().getUserId();
						if (userSessionId.equals(item.getOwnerId())) {
							holder.ownerIcon.setVisibility(View.VISIBLE);
							holder.onlineIcon.setVisibility(View.GONE);
						} else {
							holder.ownerIcon.setVisibility(View.GONE);
							holder.onlineIcon.setVisibility(View.VISIBLE);
						}
			}
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Only one row layout exists, so there is one view type.
		return 1;
	}
	
	/**
	 * The adapter keeps the caller's list reference and does not copy it, as the constructor also
	 * does. Later changes to that list appear on the next notifyDataSetChanged.
	 */
	public void updateItems(List<ChatFriend> groupItems) {
		this.groupItems = groupItems;
		notifyDataSetChanged();
	}

	private static class ComposeHolder {
		ViewCircleImageView avatarView;
		TextView nameView;
		ImageView onlineIcon, ownerIcon;
		RelativeLayout dashLine;
		ImageView star1, star2, star3, star4, star5;
		ImageView star1Blank, star2Blank, star3Blank, star4Blank, star5Blank;
	}
	
	/**
	 * Sets each of the five positions to exactly one of its filled or blank star. For example,
	 * rate 3 shows stars 1-3 filled and stars 4-5 blank. Any number outside 1..5, such as 0, -2 or
	 * 7, shows all five blank.
	 */
	private void applyStars(ComposeHolder holder, String rateString) {
		if (ChatUtils.isNumeric(rateString)) {
			int rate = Integer.parseInt(rateString);
			switch(rate) {
			case 1:
				holder.star1.setVisibility(View.VISIBLE);
				holder.star1Blank.setVisibility(View.GONE);
				holder.star2.setVisibility(View.GONE);
				holder.star2Blank.setVisibility(View.VISIBLE);
				holder.star3.setVisibility(View.GONE);
				holder.star3Blank.setVisibility(View.VISIBLE);
				holder.star4.setVisibility(View.GONE);
				holder.star4Blank.setVisibility(View.VISIBLE);
				holder.star5.setVisibility(View.GONE);
				holder.star5Blank.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.star1.setVisibility(View.VISIBLE);
				holder.star1Blank.setVisibility(View.GONE);
				holder.star2.setVisibility(View.VISIBLE);
				holder.star2Blank.setVisibility(View.GONE);
				holder.star3.setVisibility(View.GONE);
				holder.star3Blank.setVisibility(View.VISIBLE);
				holder.star4.setVisibility(View.GONE);
				holder.star4Blank.setVisibility(View.VISIBLE);
				holder.star5.setVisibility(View.GONE);
				holder.star5Blank.setVisibility(View.VISIBLE);
				break;
			case 3:
				holder.star1.setVisibility(View.VISIBLE);
				holder.star1Blank.setVisibility(View.GONE);
				holder.star2.setVisibility(View.VISIBLE);
				holder.star2Blank.setVisibility(View.GONE);
				holder.star3.setVisibility(View.VISIBLE);
				holder.star3Blank.setVisibility(View.GONE);
				holder.star4.setVisibility(View.GONE);
				holder.star4Blank.setVisibility(View.VISIBLE);
				holder.star5.setVisibility(View.GONE);
				holder.star5Blank.setVisibility(View.VISIBLE);
				break;
			case 4:
				holder.star1.setVisibility(View.VISIBLE);
				holder.star1Blank.setVisibility(View.GONE);
				holder.star2.setVisibility(View.VISIBLE);
				holder.star2Blank.setVisibility(View.GONE);
				holder.star3.setVisibility(View.VISIBLE);
				holder.star3Blank.setVisibility(View.GONE);
				holder.star4.setVisibility(View.VISIBLE);
				holder.star4Blank.setVisibility(View.GONE);
				holder.star5.setVisibility(View.GONE);
				holder.star5Blank.setVisibility(View.VISIBLE);
				break;
			case 5:
				holder.star1.setVisibility(View.VISIBLE);
				holder.star1Blank.setVisibility(View.GONE);
				holder.star2.setVisibility(View.VISIBLE);
				holder.star2Blank.setVisibility(View.GONE);
				holder.star3.setVisibility(View.VISIBLE);
				holder.star3Blank.setVisibility(View.GONE);
				holder.star4.setVisibility(View.VISIBLE);
				holder.star4Blank.setVisibility(View.GONE);
				holder.star5.setVisibility(View.VISIBLE);
				holder.star5Blank.setVisibility(View.GONE);
				break;
			default:
				holder.star1.setVisibility(View.GONE);
				holder.star1Blank.setVisibility(View.VISIBLE);
				holder.star2.setVisibility(View.GONE);
				holder.star2Blank.setVisibility(View.VISIBLE);
				holder.star3.setVisibility(View.GONE);
				holder.star3Blank.setVisibility(View.VISIBLE);
				holder.star4.setVisibility(View.GONE);
				holder.star4Blank.setVisibility(View.VISIBLE);
				holder.star5.setVisibility(View.GONE);
				holder.star5Blank.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
