/*
 * Binds a list of nearby friend suggestions to rows showing an avatar, a shortened name and
 * character name, distance, a sex icon and age, with two actions per row. The add action marks the
 * row as invited at once in a set held by the adapter, refreshes the list and sends the invite
 * through ChatApi. The chat action fetches the user's info, caches it in ChatDatabase and opens a
 * one-to-one chat, either reusing a stored group or asking SmartfoxService to create one. Both
 * actions need a network connection and a connected SmartfoxService. Text length limits are fixed
 * by the screen orientation when the adapter is built.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatBroadcaster;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.FriendSuggest;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.GroupInfo;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class NearbyFriendAdapter extends BaseAdapter {

    private static String TAG = "AdapterMenuChatAddFriendLocation";
    private Context mContext;
    private List<FriendSuggest> friends;
    /**
     * Friends invited from this adapter instance; getView checks membership to draw the invited
     * look, so it relies on FriendSuggest's equals and hashCode. The set lives only in memory and
     * starts empty for each new adapter.
     */
    private final Set<FriendSuggest> invitedFriends = new HashSet<FriendSuggest>();
    private int orientation;
    private int infoMaxLength;
    private int nameMaxLength;
    /**
     * Character limits for the name and character-name lines; portrait uses the shorter pair.
     */
    private final  int defaultNameMaxLength = 21;
    private final  int defaultInfoMaxLength = 31;
    private final  int portraitNameMaxLength = 14;
    private final  int portraitInfoMaxLength = 24;

    private static class NearbyFriendViewHolder {
        LinearLayout avatarCheckLayout;
        LinearLayout uncheckContentLayout;
        RelativeLayout dashLine;
        RelativeLayout chatActionLayout;
        LinearLayout addLayout;
        ImageView inviteIcon;
        ImageView requestSentIcon;
        ImageView maleIcon, femaleIcon, lgbtIcon;
        ViewCircleImageView avatar;
        TextView nameText;
        TextView distanceText;
        TextView ageText;
        TextView characterText;
    }

    public NearbyFriendAdapter(Context context, List<FriendSuggest> friends) {
        this.mContext = context;
        this.friends = friends;
        // Read once here, so a later rotation changes the limits only if a new adapter is built.
        orientation = ChatUtils.getOrientation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            infoMaxLength = portraitInfoMaxLength;
            nameMaxLength = portraitNameMaxLength;
        } else {
            infoMaxLength = defaultInfoMaxLength;
            nameMaxLength = defaultNameMaxLength;
        }
    }

    /**
     * Switches the row to the invited look before the request goes out. The set entry stays even
     * if the request fails, since inviteFriend only logs failures. notifyDataSetChanged re-binds
     * the rows, and getView redraws this state from invitedFriends. A null friend changes nothing;
     * a friend with no id is marked as invited, but no request is sent.
     */
    private void markInviteSent(FriendSuggest friend, NearbyFriendViewHolder viewHolder) {
        if (friend != null) {
                invitedFriends.add(friend);
                viewHolder.requestSentIcon.setVisibility(View.VISIBLE);
                viewHolder.inviteIcon.setVisibility(View.GONE);
                viewHolder.avatarCheckLayout.setVisibility(View.VISIBLE);
                // 127 of 255 dims the avatar to about half opacity; getView sets it back to 255
                // for friends not in the set.
                viewHolder.avatar.setAlpha(127);
                notifyDataSetChanged();
                if (friend.getId() != null && !friend.getId().isEmpty()) {
                    inviteFriend(friend.getId());
                }
            }
        }

    /**
     * Sends the invite asynchronously. Both outcomes are only logged, and an exception thrown
     * while starting the call is caught and logged as well.
     */
    private void inviteFriend(String friendCode) {
        try {
            ChatApi.getInstance().friendInvite(friendCode, new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    SdkLogger.getInstance().error(TAG, "friendInvite onFail: " + error);
                }
                @Override
                public void onSuccess(String message) {
                    SdkLogger.getInstance().debug(TAG, "Inviting friend is successful");
                }
            });
        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "sendFriendInvitation Error: " + e.getMessage());
        }
    }

    /**
     * Derives the one-to-one group id from the signed-in user id and the friend id. When
     * ChatDatabase has no group under that id, it asks SmartfoxService to create one for the
     * friend alone. Otherwise it reuses the stored room: sets the session group id, sets the chat
     * type to 0 and shows the chat footer. A null or empty id does nothing.
     */
    private void openChatWithFriend(String friendId) {
        if (friendId != null && !friendId.isEmpty()) {
            List<String> users = new ArrayList<String>();
            users.add(friendId);
            // calculate group id
            String groupId = ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), users.get(0));
            ChatSessionManager.getInstance().setSelectedUserId(friendId);
            // open chat 1-1
            if (ChatDatabase.getInstance().getGroup(groupId) == null) {
                Log.d(TAG, "Go into chat 1-1 : create group in case not exist in recent get from DB");
                SmartfoxService.createGroup(users);
            } else {
                Log.d(TAG, "Go into chat 1-1 : create group in case exist in recent get from DB");
                GroupInfo groupInfo = ChatDatabase.getInstance().getRoom(groupId);
                ChatSessionManager.getInstance().setGroupId(groupId);
                // The session user id takes the room's name, not the friend id.
                ChatSessionManager.getInstance().setUserId(groupInfo.getName());
                ChatBroadcaster.chatType = 0;
                AppGuiManager.getInstance().showChatFooter();
            }
        }
    }

    /**
     * Fetches the user's general info. On response code "1", it decrypts the data with the session
     * key, parses it as a ChatItem, stores it as a CachedFriend and then opens the chat. Code "2"
     * only hides the waiting dialog again, any other code does nothing further, and a failed
     * request is only logged.
     */
    private void lookupFriend(String friendId) {
        try {
            ChatApi.getInstance().getGeneralInfo(friendId, new ResultListener<String>() {
                @Override
                public void onFail(String error) {
                    Log.e(TAG, "friendSearch onFail");
                }

                @Override
                public void onSuccess(String message) {
                    AppUtils.hideWatingDialog();
                    Message response = Message.GSON.fromJson(message, Message.class);
                    if ("1".equals(response.getCode())) {
                        try {
                            String raw = SecurityUtils.decryptRC4(ChatSettings.getInstance().getSessionKey(), response.getData().toString());
                            ChatItem item = Message.GSON.fromJson(raw, ChatItem.class);
                            if (item != null) {
                                // Long.valueOf and Integer.valueOf throw on non-numeric fields;
                                // the catch below logs this, and the chat is then not opened.
                                final CachedFriend cachedFriend = new CachedFriend(Long.valueOf(item.getId()),
                                        item.getFullName(), item.getAvatar(), Integer.valueOf(item.getIsOnline()),
                                        Integer.valueOf(item.getIsFriend()), Integer.valueOf(item.getIsRequest()),
                                        ChatSessionManager.getInstance().getSessionId());
                                ChatDatabase.getInstance().addUser(cachedFriend);
                                openChatWithFriend(item.getId());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "friendSearch Error: " + e.getMessage());
                        }
                    } else if ("2".equals(response.getCode())) {
                        AppUtils.hideWatingDialog();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NearbyFriendViewHolder viewHolder;
        // Rows are inflated once, and their views are kept in a holder stored as the tag. Recycled
        // rows reuse that holder, so every visible field is set again on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_friends_location_item"), parent, false);
            viewHolder = new NearbyFriendViewHolder();
            viewHolder.avatar = (ViewCircleImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_iv_avatar_info"));
            viewHolder.avatarCheckLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_ll_avartar_check"));
            viewHolder.nameText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_tv_name"));
            viewHolder.ageText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_tv_age"));
            viewHolder.characterText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_tv_character_name"));
            viewHolder.distanceText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_tv_distance"));
            viewHolder.uncheckContentLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_ll_content_uncheck"));
            viewHolder.dashLine = (RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_rl_dashline"));
            viewHolder.chatActionLayout = (RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_rl_chat_action"));
            viewHolder.addLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_ll_add"));
            viewHolder.inviteIcon = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_iv_invite"));
            viewHolder.requestSentIcon = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_iv_request_sent"));

            viewHolder.maleIcon = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_iv_male"));
            viewHolder.femaleIcon = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_iv_female"));
            viewHolder.lgbtIcon = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_iv_lgbt"));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NearbyFriendViewHolder) convertView.getTag();
        }
        final FriendSuggest friend = friends.get(position);
        // The dash line is hidden when the list has fewer than two entries.
        if(friends.size() < 2){
            viewHolder.dashLine.setVisibility(View.GONE);
        }else{
            viewHolder.dashLine.setVisibility(View.VISIBLE);
        }
        // The invited look is applied to every row before the null check, so a reused row never
        // keeps another friend's invited state.
        boolean invited = invitedFriends.contains(friend);
        viewHolder.requestSentIcon.setVisibility(invited ? View.VISIBLE : View.GONE);
        viewHolder.inviteIcon.setVisibility(invited ? View.GONE : View.VISIBLE);
        viewHolder.avatarCheckLayout.setVisibility(invited ? View.VISIBLE : View.GONE);
        viewHolder.avatar.setAlpha(invited ? 127 : 255);
        if (friend != null) {
            final String absoluteAvatarUrl = ChatUtils.toAbsoluteThumbnailUrl(friend.getAvatar());
            final String fullname = friend.getFullname();
            String characterName = friend.getCharacterName();
            String distance = friend.getDistance();

            viewHolder.avatar.setImageUrl(absoluteAvatarUrl);

            // An empty name leaves the name view untouched. Longer names keep nameMaxLength - 1
            // characters plus "...": in portrait, a 20-character name becomes 13 characters and
            // the ellipsis, 16 in all.
            if (!TextUtils.isEmpty(fullname)) {
                if (fullname.length() > nameMaxLength) {
                    String name = fullname.substring(0, (nameMaxLength - 1)) + "...";
                    viewHolder.nameText.setText(name);
                } else {
                    viewHolder.nameText.setText(fullname);
                }
            }
            if (!TextUtils.isEmpty(characterName)) {
                try {
                    // Decoding also turns "+" into a space; if it throws, the raw text is kept.
                    // The length limit is checked on the decoded text.
                    characterName = URLDecoder.decode(characterName, "UTF-8");
                } catch (Exception e) {
                    Log.d(TAG, "URL decode error: " + e.getMessage());
                }
                if (characterName.length() > infoMaxLength) {
                    String character = characterName.substring(0, (infoMaxLength - 1)) + "...";
                    viewHolder.characterText.setText(character);
                } else {
                    viewHolder.characterText.setText(characterName);
                }
            }
            // A missing or non-numeric distance falls back to 0 and shows as "0 m".
            int dist = 0;
            if (!TextUtils.isEmpty(distance) && ChatUtils.isNumeric(distance)) {
                dist = Integer.parseInt(distance);
            }
            // Distances are in metres. Values below 1000 show as whole metres and larger ones as
            // kilometres with two decimals, so 1500 gives "1.50 km". String.format uses the
            // default locale, so the decimal separator may vary. Negative values leave the text as
            // it was.
            if (dist >= 0) {
                if (dist < 1000) {
                    viewHolder.distanceText.setText(String.valueOf(dist) + " m");
                } else {
                    viewHolder.distanceText.setText(String.format("%.2f", dist * 0.001) + " km");
                }
            }
            // Sex "1" shows the male icon and "0" the female icon; any other value, null included,
            // shows the third icon.
            if ("1".equals(friend.getSex())) {
                viewHolder.maleIcon.setVisibility(View.VISIBLE);
                viewHolder.femaleIcon.setVisibility(View.GONE);
                viewHolder.lgbtIcon.setVisibility(View.GONE);
            } else if ("0".equals(friend.getSex())) {
                viewHolder.maleIcon.setVisibility(View.GONE);
                viewHolder.femaleIcon.setVisibility(View.VISIBLE);
                viewHolder.lgbtIcon.setVisibility(View.GONE);
            } else {
                viewHolder.maleIcon.setVisibility(View.GONE);
                viewHolder.femaleIcon.setVisibility(View.GONE);
                viewHolder.lgbtIcon.setVisibility(View.VISIBLE);
            }
            // show age
            if (!TextUtils.isEmpty(friend.getAge())) {
                viewHolder.ageText.setText(friend.getAge());
            }
        }
        // Listeners are set on every bind so they capture this position's friend and holder, not
        // those of the row's earlier use.
        viewHolder.addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Without a network connection and a connected SmartfoxService, the click is
                // ignored.
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    markInviteSent(friend, viewHolder);
                }
            }
        });
        viewHolder.chatActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity()) && SmartfoxService.isConnected()) {
                    lookupFriend(friend.getId());
                }
            }
        });

        return convertView;
    }
}
