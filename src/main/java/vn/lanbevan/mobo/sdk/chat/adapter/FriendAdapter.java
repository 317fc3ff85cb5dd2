/*
 * Renders chat contacts as list rows, each cached in a view holder so recycled rows skip the child
 * lookups. Items with id "1" and "2" are fixed entries drawn with a bundled icon and an arrow
 * through bindFriend. Every other item is a friend row showing a name, a thumbnail avatar, a
 * checked state and an online or offline icon. Because all rows share one view type, each branch
 * sets every child it uses, so a recycled row never keeps another row's state. updateList swaps in
 * a new list and asks the list view to redraw.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

/**
 * The Class FriendAdapter.
 */
public class FriendAdapter extends BaseAdapter {

    private Context mContext;
    private List<ChatItem> friends;
    
    public FriendAdapter(Context context, List<ChatItem> friends){
        this.mContext = context;
        this.friends = friends;
    }

    @Override
    public int getCount() {
        // A null list gives a count of zero, so the list view requests no rows.
        return (friends == null) ? 0 : friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = null;
    	
    	FriendViewHolder holder = null;
    	// A convertView is reused only if it carries a holder tag; otherwise a fresh row is
    	// inflated and its children are stored in a new holder set as the tag.
    	if (convertView != null && convertView.getTag() != null) {
			view = convertView;
			holder = (FriendViewHolder) view.getTag();
		} else {
			view = LayoutInflater.from(mContext).
					inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_compose_message_friendlist_items"), parent, false);
			holder = new FriendViewHolder();
    		holder.avatar = (ViewCircleImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_iv_avatar_info"));
    		holder.onlineIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_iv_online"));
    		holder.offlineIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_iv_offline"));
    		holder.arrowIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_iv_right_arrow"));
    		holder.nameText = (TextView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_tv_name"));
    		holder.dashLine = (RelativeLayout) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_rl_dashline"));
			holder.checkLayout = (LinearLayout) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_compose_message_ll_avartar_check"));
			view.setTag(holder);
		}
    	
    	ChatItem item = friends.get(position);
    	
    	// The dash line is hidden for every row when the list has zero or one item, and shown for
    	// every row from two items up.
    	if (friends.size() < 2) {
    		holder.dashLine.setVisibility(View.GONE);
    	} else {
    		holder.dashLine.setVisibility(View.VISIBLE);
    	}

    	// Ids "1" and "2" are matched as strings, so any other id, including null, falls through
    	// to the friend branch.
    	if ("1".equals(item.getId())) {
    		// Displays a Group item
    		holder.avatar.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_chat_group"));
    		bindFriend(holder, item);
    	} else if ("2".equals(item.getId())) {
    		// Displays a Support item
    		holder.avatar.setImageResource(ResourceHelper.getDrawableId("sdk_mobo_ico_chat_support"));
    		bindFriend(holder, item);
    	} else {
    		// Hidden here because a recycled row may come from one of the fixed entries, which
    		// show the arrow.
    		holder.arrowIcon.setVisibility(View.GONE);
    		
    		// Displays a Friend item bellow
        	if (item.getFullName() == null && item.getName() == null) {
        		// Both names null shows the raw id; otherwise the full name is preferred and the
        		// short name is used only when the full name is null.
        		holder.nameText.setText(item.getId());
        	} else {
        		holder.nameText.setText((item.getFullName() == null) ? item.getName() : item.getFullName());
        	}
        	
        	String imageUrl = ChatUtils.toAbsoluteThumbnailUrl(item.getAvatar());
			holder.avatar.setImageUrl(imageUrl);

    		// A checked row shows the check layout and an avatar alpha of 127, about half of the
    		// opaque 255 set for unchecked rows.
    		if (item.isChecked()) {
    			holder.checkLayout.setVisibility(View.VISIBLE);
    			holder.avatar.setAlpha(127);
    			holder.nameText.setTextColor(MoboSDK.getInstance().getActivity().getResources().
        				getColor(ResourceHelper.getColorId("c_black_2")));
    		} else {
    			holder.checkLayout.setVisibility(View.GONE);
    			holder.avatar.setAlpha(255);
    			holder.nameText.setTextColor(MoboSDK.getInstance().getActivity().getResources().
        				getColor(ResourceHelper.getColorId("c_black_1")));
    		}
        	
        	// Only the exact string "1" counts as online; null or any other value shows the
        	// offline icon.
        	if ("1".equals(item.getIsOnline())) {
        		holder.onlineIcon.setVisibility(View.VISIBLE);
        		holder.offlineIcon.setVisibility(View.GONE);
        	} else {
        		holder.onlineIcon.setVisibility(View.GONE);
        		holder.offlineIcon.setVisibility(View.VISIBLE);
        	}
    	}
        
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    /**
     * Resets the icons, check layout, alpha and text color that a recycled friend row may have
     * left behind.
     */
    private static void bindFriend(FriendViewHolder holder, ChatItem item) {
    	holder.nameText.setText(item.getName());
		holder.offlineIcon.setVisibility(View.GONE);
		holder.onlineIcon.setVisibility(View.GONE);
		holder.arrowIcon.setVisibility(View.VISIBLE);
		holder.checkLayout.setVisibility(View.GONE);
		holder.avatar.setAlpha(255);
		holder.nameText.setTextColor(MoboSDK.getInstance().getActivity().getResources().
				getColor(ResourceHelper.getColorId("c_black_1")));
    }

    /**
     * Update list.
     *
     * @param chatItems
     *            the chat items
     */
    public void updateList(List<ChatItem> chatItems) {
        // The new list, even null, replaces the old one; a null list then gives zero rows.
        friends = chatItems;
        notifyDataSetChanged();
    }

    /**
     * The Class FriendViewHolder.
     */
    private static class FriendViewHolder {
    	ViewCircleImageView avatar;
    	ImageView onlineIcon;
    	ImageView offlineIcon;
    	ImageView arrowIcon;
    	TextView nameText;
    	RelativeLayout dashLine;
    	LinearLayout checkLayout;
    }

}
