package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

/**
 * Adapter for the recent conversations list. The caller's list is sorted in place by
 * RecentComparator when the adapter is built and on every refresh.
 */
public class RecentChatAdapter extends BaseAdapter {
	private Context mContext;
	private List<ChatConversation> conversations;

	/**
	 * The status is chosen from the sign of the conversation's unread count. Above zero means
	 * unread, below zero means error, and zero means normal.
	 */
	private static int STATUS_ERROR = -1;
	private static int STATUS_NORMAL = 0;
	private static int STATUS_UNREAD = 1;
	
	/**
	 * getView writes this field just before applyStatus reads it for the badge text. The two must
	 * stay in that order.
	 */
	private int unreadCount;
	String currentUserId;
	
	public RecentChatAdapter(Context context,
			List<ChatConversation> conversations) {
		mContext = context;
		this.conversations = conversations;
		sortConversations(conversations);
		currentUserId = UserSession.getInstance().getUserId();
	}
	
	/**
	 * Puts the row into one of three visual states. Only the unread state recolours the time label
	 * blue and shows the count. The other states rely on getView having set the time label to gray
	 * before this call.
	 */
	private void applyStatus(RecentHolder holder, int STATUS) {
		if (STATUS == STATUS_ERROR) {
			holder.checkIcon.setVisibility(View.GONE);
			holder.notifyLayout.setVisibility(View.GONE);
			holder.errorIcon.setVisibility(View.VISIBLE);
			holder.lastMessageView.setTextColor(Color.parseColor("#FF0000"));
			holder.lastMessageView.setTypeface(null, Typeface.ITALIC);
		} else if (STATUS == STATUS_NORMAL) {
			holder.checkIcon.setVisibility(View.VISIBLE);
			holder.notifyLayout.setVisibility(View.GONE);
			holder.errorIcon.setVisibility(View.GONE);
			holder.lastMessageView.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(ResourceHelper.getColorId("gray")));
			holder.lastMessageView.setTypeface(null, Typeface.NORMAL);
		} else if (STATUS == STATUS_UNREAD) {
			holder.checkIcon.setVisibility(View.GONE);
			holder.notifyLayout.setVisibility(View.VISIBLE);
			holder.errorIcon.setVisibility(View.GONE);
			holder.lastMessageView.setTextColor(Color.parseColor("#302C29"));
			holder.notifyCountView.setText(String.valueOf(unreadCount));
			holder.timeView.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(ResourceHelper.getColorId("chat_recent_time_blue")));
		}
	}
	
	/**
	 * Shows exactly one of the six badge icons for codes 100-105. Any other code leaves the icons
	 * unchanged.
	 */
	private void applyBadge(RecentHolder holder, int BADGE) {
		switch (BADGE) {
		case 100: // group
			holder.groupIcon.setVisibility(View.VISIBLE);
			holder.unfriendIcon.setVisibility(View.GONE);
			holder.offlineIcon.setVisibility(View.GONE);
			holder.onlineIcon.setVisibility(View.GONE);
			holder.adminIcon.setVisibility(View.GONE);
			holder.groupPageIcon.setVisibility(View.GONE);
			break;
		case 101: // not a friend
			holder.groupIcon.setVisibility(View.GONE);
			holder.unfriendIcon.setVisibility(View.VISIBLE);
			holder.offlineIcon.setVisibility(View.GONE);
			holder.onlineIcon.setVisibility(View.GONE);
			holder.adminIcon.setVisibility(View.GONE);
			holder.groupPageIcon.setVisibility(View.GONE);
			break;
		case 102: // online
			holder.groupIcon.setVisibility(View.GONE);
			holder.unfriendIcon.setVisibility(View.GONE);
			holder.offlineIcon.setVisibility(View.GONE);
			holder.onlineIcon.setVisibility(View.VISIBLE);
			holder.adminIcon.setVisibility(View.GONE);
			holder.groupPageIcon.setVisibility(View.GONE);
			break;
		case 103: // offline
			holder.groupIcon.setVisibility(View.GONE);
			holder.unfriendIcon.setVisibility(View.GONE);
			holder.offlineIcon.setVisibility(View.VISIBLE);
			holder.onlineIcon.setVisibility(View.GONE);
			holder.adminIcon.setVisibility(View.GONE);
			holder.groupPageIcon.setVisibility(View.GONE);
			break;
		case 104: // admin
			holder.groupIcon.setVisibility(View.GONE);
			holder.unfriendIcon.setVisibility(View.GONE);
			holder.offlineIcon.setVisibility(View.GONE);
			holder.onlineIcon.setVisibility(View.GONE);
			holder.adminIcon.setVisibility(View.VISIBLE);
			holder.groupPageIcon.setVisibility(View.GONE);
			break;
		case 105: // group page
			holder.groupIcon.setVisibility(View.GONE);
			holder.unfriendIcon.setVisibility(View.GONE);
			holder.offlineIcon.setVisibility(View.GONE);
			holder.onlineIcon.setVisibility(View.GONE);
			holder.adminIcon.setVisibility(View.GONE);
			holder.groupPageIcon.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Sorts in place, so the caller's list is reordered as well.
	 */
	private void sortConversations(List<ChatConversation> conversations) {
		Collections.sort(conversations, new RecentComparator());
	}
	
	private static class RecentHolder {
		ViewCircleImageView avatarView;
		TextView nameView;
		RelativeLayout dashLine;
		ImageView checkIcon, onlineIcon, offlineIcon, errorIcon;
		ImageView groupIcon, unfriendIcon, adminIcon, groupPageIcon;
		TextView lastMessageView, timeView;
		TextView notifyCountView;
		RelativeLayout notifyLayout;
	}

	@Override
	public int getCount() {
		return conversations == null ? 0 : conversations.size();
	}

	@Override
	public Object getItem(int i) {
		return conversations.get(i);
	}

	@Override
	public long getItemId(int i) {
		return conversations.indexOf(conversations.get(i));
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		RecentHolder recentHolder;
		// Unlike the other adapters, a reused view is assumed to carry a RecentHolder.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_recent_items"), viewgroup, false);
			
			// The font is loaded from assets only when a row is inflated, not each time a row is
			// rebound.
			Typeface typeFaceRegular = Typeface.createFromAsset(MoboSDK.getInstance().getActivity().getAssets(), AppUtils.fontPath);
			
			recentHolder = new RecentHolder();
			recentHolder.avatarView = (ViewCircleImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_avatar_info"));
			recentHolder.adminIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_admin"));
			recentHolder.checkIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_check"));
			recentHolder.offlineIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_offline"));
			recentHolder.onlineIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_online"));
			recentHolder.errorIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_error_recent"));
			recentHolder.groupIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_group"));
			recentHolder.groupPageIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_group_page"));
			recentHolder.unfriendIcon = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_unfriend"));
			
			recentHolder.nameView = (TextView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_tv_name"));
			recentHolder.nameView.setTypeface(typeFaceRegular);
			recentHolder.lastMessageView = (TextView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_tv_last_message"));
			recentHolder.lastMessageView.setTypeface(typeFaceRegular);
			recentHolder.timeView = (TextView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_tv_time"));			
			recentHolder.timeView.setTypeface(typeFaceRegular);
			recentHolder.notifyCountView = (TextView) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_tv_notify_messages"));
			recentHolder.notifyCountView.setTypeface(typeFaceRegular);
			recentHolder.notifyLayout = (RelativeLayout) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_rl_notify_messages"));
			recentHolder.dashLine = (RelativeLayout) view.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_iv_dashline"));
			
			view.setTag(recentHolder);
		} else {
			recentHolder = (RecentHolder) view.getTag();
		}

		ChatConversation item = conversations.get(i);
		if (item != null) {
			// Any exception while binding is logged, and the row is returned with whatever fields
			// were set before the failure.
			try {
				// Update info
				if (item.getIsAdmin() == 1) { // Admin conversation
					MoboAdmin admin = ChatDatabase.getInstance().getAdmin(item.getGroupId());
					if (admin != null) {
						String message = item.getLastMessage();
						// Removes tag-like markup with a non-greedy match, for example "<b>Hi</b>
						// there" becomes "Hi there".
						message = message.replaceAll("\\<.*?>",""); 
						recentHolder.nameView.setText(admin.getName());
						recentHolder.lastMessageView.setText(message);
						recentHolder.timeView.setText(ChatUtils.formatTime(item.getLastTime()));
						recentHolder.timeView.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(ResourceHelper.getColorId("gray")));
						recentHolder.notifyLayout.setVisibility(View.GONE);
						
						String imageUrl = admin.getAvatar();
						imageUrl = ChatUtils.toAbsoluteUrl(imageUrl);
						
						// The admin badge shows only for a non-empty avatar URL, but the URL is
						// passed to the avatar view either way.
						if (imageUrl != null && !imageUrl.isEmpty()) {
							applyBadge(recentHolder, 104);
						}
						recentHolder.avatarView.setImageUrl(imageUrl);
					}
				} else { // Normal
					// Normal messages are parsed as HTML and then have emoticons applied at size
					// 20.
					Spannable message = EmoticonData.buildEmoticonText(MoboSDK.getInstance().getActivity(), Html.fromHtml(item.getLastMessage()), 20);
					recentHolder.lastMessageView.setText(message);
					recentHolder.timeView.setText(ChatUtils.formatTime(item.getLastTime()));
					recentHolder.timeView.setTextColor(MoboSDK.getInstance().getActivity().getResources().getColor(ResourceHelper.getColorId("gray")));
					
					GroupInfo mGroupInfo = ChatDatabase.getInstance().getRoom(item.getGroupId());
					String nameDisplay = mGroupInfo.getName().trim();
					recentHolder.nameView.setText(nameDisplay);
					
					String imageUrl = mGroupInfo.getAvatar();
					imageUrl = ChatUtils.toAbsoluteThumbnailUrl(imageUrl);
					recentHolder.avatarView.setImageUrl(imageUrl);
					
					// Local group type 1 is a group. A page flag of 1 marks it as a group page,
					// badge 105; otherwise it gets badge 100.
					int groupType = ChatUtils.getLocalGroupType(item.getGroupId());
					switch (groupType) {
					case 1: // Group
						int pageFlag = mGroupInfo.getIsGroupPage();
						if (pageFlag == 1) { // Group Page
							applyBadge(recentHolder, 105);
						} else {
							applyBadge(recentHolder, 100);
						}
						break;
					default: // User
						String userId = item.getUserId();
						// A conversation whose user is the signed-in user gets no badge update.
						// Other user ids must parse as a long, and a parse failure ends up in the
						// catch below.
						if (!currentUserId.equals(userId)) {
							CachedFriend cachedUser = ChatDatabase.getInstance().getUser(Long.valueOf(userId));
							// A user counts as a friend only when cached with friend status 1. The
							// online badge then depends on online status 1.
							if (cachedUser == null || cachedUser.getIsFriend() != 1) {
								applyBadge(recentHolder, 101);
							} else {
								if (cachedUser.getIsOnline() == 1) {
									applyBadge(recentHolder, 102);
								} else {
									applyBadge(recentHolder, 103);
								}
							}
						} 
						break;
					}
				}
				
				// Last message status
				unreadCount = item.getIsRead();
				// This runs after both branches set the time colour to gray, so the unread state
				// can turn it blue.
				if (unreadCount > 0) {
					applyStatus(recentHolder, STATUS_UNREAD);
				} else if (unreadCount < 0) {
					applyStatus(recentHolder, STATUS_ERROR);
				} else {
					applyStatus(recentHolder, STATUS_NORMAL);
				}
			} catch (Exception e) {
				SdkLogger.getInstance().error("AdapterMenuChatRecent", "getView Error: " + e.getMessage());
			}
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Re-sorts before notifying, so newly changed last times or unread counts take effect in the
	 * order.
	 */
	public void refresh() {
		sortConversations(conversations);
		notifyDataSetChanged();
	}
	
	// Admin conversations first, ordered by id; the rest newest first
	private static class RecentComparator implements Comparator<Object> {

		/**
		 * The id is the integer before the first "_" in the group id, for example "42_7" gives 42.
		 * It is parsed for every pair, including non-admin ones, so every group id must start with
		 * an int. Equal admin ids, or equal last times, compare as 0.
		 */
		public int compareConversations(ChatConversation object,
				ChatConversation object1) {
			String threadIdLeftString = object.getGroupId();
			long threadIdLeft = Integer.parseInt(threadIdLeftString.split("_")[0]);
			String threadIdRightString = object1.getGroupId();
			long threadIdRight = Integer.parseInt(threadIdRightString.split("_")[0]);
			long timeLeft = object.getLastTime();
			long timeRight = object1.getLastTime();
			if ((object.getIsAdmin() == 1)
					&& (object1.getIsAdmin() == 1)) {
				if (threadIdLeft > threadIdRight)
					return 1;
				if (threadIdLeft == threadIdRight)
					return 0;
			} else if ((object.getIsAdmin() == 1)
					|| (object1.getIsAdmin() == 1)) {
				if (object.getIsAdmin() == 1)
					return -1;
				return 1;
			} else {
				if (timeLeft < timeRight)
					return 1;
				if (timeLeft == timeRight)
					return 0;
			}
			return -1;
		}

		@Override
		public int compare(Object object, Object object1) {
			return compareConversations(
					(ChatConversation) object,
					(ChatConversation) object1);
		}

		private RecentComparator() {
		}	
	}
}
