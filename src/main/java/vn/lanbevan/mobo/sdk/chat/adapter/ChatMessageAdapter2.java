/*
 * Feeds a chat ListView with rows for a list of ChatMessage objects, choosing one of eight row
 * layouts from each message's type value. getView sends each position to a bind method for its
 * type. That method inflates its layout once and keeps the child views in a ViewHolder stored as
 * the row's tag, so recycled rows skip the lookups. Rows for the user's own messages show a
 * sending, sent or failed state. A failed row opens a menu that resends or deletes the message
 * through background tasks, which update the chat cache, the database and the conversation summary
 * and then broadcast the removal. Rows from other users show an avatar and friend-status badges,
 * and tapping the avatar can send a friend invite.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatBroadcaster;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.db.ChatDbHelper;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatConversation;
import vn.lanbevan.mobo.sdk.chat.db.model.ChatMessage;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * ListView recycles rows per view type, so a reused view handed to a bind method was built by that
 * same method, and its tag holds a ViewHolder filled for that layout.
 */
public class ChatMessageAdapter2 extends BaseAdapter {

    /**
     * View-type codes. Each one equals a value returned by ChatMessage.getType() and picks one
     * bind method in getView. They span 0 to 7, which matches the count of 8 from
     * getViewTypeCount; ListView needs every returned type to be below that count.
     */
    private static final int MINE = 0;
    private static final int OTHER_MEDIA_TYPE = 6;
    private static final int PERSON_ITEM = 2;
    private static final int LEAVE = 3;
    private static final int ADDED = 4;
    private static final int CHANGE_GROUP_NAME = 5;
    private static final int OTHER_TEXT_TYPE = 1;
    private static final int SUPPORT_DONE = 7;
    private Context mContext;
    /**
     * The caller's list is kept by reference. deleteFailedMessage removes entries from this same
     * list, and updateMessages replaces it.
     */
    private List<ChatMessage> messages;
    /**
     * A sent row shows its send-status label only when its id equals this message's id. When this
     * is null, no row shows the label.
     */
    public ChatMessage selectedMessage;

    public ChatMessageAdapter2(Context context, List<ChatMessage> messages) {
        this.mContext = context;
        this.messages = messages;
    }

    /**
     * Same as the two-argument constructor, but starts with one message already selected for the
     * send-status label.
     */
    public ChatMessageAdapter2(Context context, List<ChatMessage> messages, ChatMessage selectedMessage) {
        this.mContext = context;
        this.messages = messages;
        this.selectedMessage = selectedMessage;
    }

    /**
     * Binds a row for the user's own message. It sets the emoticon text, the bubble background and
     * the sending, sent or failed indicators from the message status, and puts a tap handler on
     * the error area.
     */
    private View bindMineMessage(View convertView, ViewGroup parent, final ChatMessage message) {
        final ViewHolder holder;
        // A view is inflated only when there is none to reuse or the reused one carries no holder.
        // Otherwise the cached holder saves repeated findViewById calls.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_mine_item"), parent,
                    false);
            holder = new ViewHolder();
            holder.mineMessage = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_tv_message"));
            holder.mineTime = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_tv_time"));
            holder.mineDate = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_tv_date"));
            holder.mineError = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_tv_error"));
            holder.errorLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_ll_error"));
            holder.sentStatusLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_ll_sent_status"));
            holder.sendingLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_ll_sending"));
            holder.sendStatus = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_im_mine_item_tv_send_status"));
            holder.mineMessageLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_ll_message"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Spannable tagColored = null;
        int listWidth = ChatSessionManager.getInstance().getMessageListWidth();
        // Integer division runs before Math.round, so this is listWidth / 5 rounded down. A list
        // 1003 pixels wide gives 200, and the bubble's maximum width becomes 803.
        int numberChar = Math.round(listWidth / 5);
        // Emoticon codes in the text are turned into images. The value 20 is passed to
        // EmoticonData unchanged.
        tagColored = EmoticonData.buildEmoticonText(MoboSDK.getInstance().getActivity(), message.getMessage(), 20);
        holder.mineMessage.setText(tagColored); // hiển thị tin nhắn
        holder.mineMessage.setMaxWidth(listWidth - numberChar);
        // The light background is the default. Only sent statuses 1 and 2 replace it with the
        // darker one, so sending and failed rows keep the light bubble.
        holder.mineMessageLayout.setBackgroundResource(ResourceHelper.getDrawableId("sdk_mobo_bogoc_border_textview_im_nen_xanh_nhat"));
        holder.mineDate.setText(", " + ChatUtils.formatDate(message.getTime()));
        // Hidden first, so a recycled row never keeps a date from an earlier message.
        holder.mineDate.setVisibility(View.GONE);
        // Neu khong phai la TOdAY thi se hien thi
        if (message.getId() > 0) { // lúc này message.getID là timestamp
            if (!DateUtils.isToday(message.getId())) {
                holder.mineDate.setVisibility(View.VISIBLE);
            } else {
                holder.mineDate.setVisibility(View.GONE);
            }
        }
        // Status 3 shows the sending indicator, 1 and 2 show the sent block with its time, and -1
        // and -2 show the error block. The time text is written only for statuses 1 and 2.
        switch (message.getStatus()) {

            case 3: // sending
                holder.mineError.setVisibility(View.GONE);
                holder.errorLayout.setVisibility(View.GONE);
                holder.sendingLayout.setVisibility(View.VISIBLE);
                holder.sentStatusLayout.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                holder.mineError.setVisibility(View.GONE);
                holder.errorLayout.setVisibility(View.GONE);
                holder.sendingLayout.setVisibility(View.GONE);
                holder.sentStatusLayout.setVisibility(View.VISIBLE);
                // Among sent rows, only the one whose id equals the selected message's id shows
                // the label.
                if (selectedMessage != null) {
                    if (selectedMessage.getId() == message.getId()) {
                        holder.sendStatus.setVisibility(View.VISIBLE);
                    } else {
                        holder.sendStatus.setVisibility(View.GONE);
                    }
                } else {
                    holder.sendStatus.setVisibility(View.GONE);
                }
                holder.mineTime.setText(ChatUtils.formatTime(message.getTime()));
                holder.mineMessageLayout.setBackgroundResource(ResourceHelper.getDrawableId("sdk_mobo_bogoc_border_textview_im_nen_xanh"));
                break;
            case -2:
            case -1: // failed
                holder.mineError.setVisibility(View.VISIBLE);
                holder.errorLayout.setVisibility(View.VISIBLE);
                holder.sendingLayout.setVisibility(View.GONE);
                holder.sentStatusLayout.setVisibility(View.GONE);
                break;
        }
        // The listener is set on every bind, not only at inflation, so it captures the message
        // that this recycled row shows now.
        holder.errorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu gets three handlers in order: resend, delete and cancel. The resend
                // handler does not dismiss the dialog itself; resendMessage closes it once its
                // task finishes. The delete handler dismisses the dialog first.
                AppGuiManager.getInstance().showChatErrorMenu(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resendMessage(message);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        AppGuiManager.dialog.dismiss();
                        deleteFailedMessage(message);
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppGuiManager.dialog.dismiss();
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * The body is a fixed resource string rather than the message text. Avatar and status badges
     * show only when the sender is in the friend cache.
     */
    private View bindOtherMediaMessage(View convertView, ViewGroup parent, ChatMessage message, int position) {
        final CachedFriend friend;
        final ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_other_media_item"),
                    parent, false);
            holder = new ViewHolder();
            holder.mediaMessage = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_tv_message"));
            holder.mediaTime = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_item_tv_time"));
            holder.mediaAvatarView = (RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_rl_avatar_view"));
            holder.mediaAvatar = (ViewCircleImageView) convertView
                    .findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_iv_avatar_info"));
            holder.mediaOnline = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_iv_online"));
            holder.mediaOffline = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_iv_offline"));
            holder.mediaNotFriend = (ImageView) convertView
                    .findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_other_media_iv_notfriend"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every media row shows the same resource string, not the message text. It is parsed as
        // HTML so any markup in it renders styled.
        String mediaMessage = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_other_media_message"));
        Spanned CompleteMediaMessage = Html.fromHtml(mediaMessage);
        holder.mediaMessage.setText(CompleteMediaMessage);
        holder.mediaTime.setText(ChatUtils.formatTime(message.getTime()));
        // Long.valueOf needs fromUserId to be a decimal number string, or it throws
        // NumberFormatException. A null result means the sender is not in the friend cache.
        friend = ChatDatabase.getInstance().getUser(Long.valueOf(message.getFromUserId())); // lấy truong thong tin ban be
        if (friend != null) {
            String thumb = ChatUtils.toAbsoluteThumbnailUrl(friend.getAvatar());
            // The avatar image is loaded only when a thumbnail URL could be built.
            if (thumb != null) {
                holder.mediaAvatar.setImageUrl(thumb);
            }
            // For a cached sender exactly one badge is visible: online for a friend whose isOnline
            // is 1, offline for any other friend, and not-friend for everyone else.
            if (friend.getIsFriend() == 1) {
                if (friend.getIsOnline() == 1) { // ban be dang online
                    holder.mediaOffline.setVisibility(View.GONE);
                    holder.mediaOnline.setVisibility(View.VISIBLE);
                    holder.mediaNotFriend.setVisibility(View.GONE);
                }
                else {
                    holder.mediaOffline.setVisibility(View.VISIBLE);
                    holder.mediaOnline.setVisibility(View.GONE);
                    holder.mediaNotFriend.setVisibility(View.GONE);
                }
            } else {
                holder.mediaOffline.setVisibility(View.GONE);
                holder.mediaOnline.setVisibility(View.GONE);
                holder.mediaNotFriend.setVisibility(View.VISIBLE);
            }
            // Visible by default. The check below hides it only when the previous row comes from
            // the same sender.
            holder.mediaAvatarView.setVisibility(View.VISIBLE);
            int previousIndex = position - 1;
            // Consecutive incoming rows from one sender share one avatar. Example: position 4 is a
            // text and position 5 a media message, both from user 12, so row 5's avatar becomes
            // INVISIBLE. INVISIBLE keeps the space, so the bubbles stay aligned. When the previous
            // row has any other type, the avatar stays visible.
            if (previousIndex >= 0) {
                ChatMessage previousMessage = messages.get(previousIndex);
                if (previousMessage.getType() == OTHER_MEDIA_TYPE || previousMessage.getType() == OTHER_TEXT_TYPE) {
                    if (message.getFromUserId().equals(previousMessage.getFromUserId())) { // cung nguoi gui voi tin truoc thi an avatar view
                        holder.mediaAvatarView.setVisibility(View.INVISIBLE);
                    } else
                        holder.mediaAvatarView.setVisibility(View.VISIBLE);
                }
            }
            // Tapping the avatar offers a friend invite. inviteFriend does nothing for senders
            // already marked as friends.
            holder.mediaAvatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteFriend(friend);
                }
            });
        } else {
            // A sender missing from the cache gets no avatar, no badge and no tap action. The
            // listener is cleared so that a recycled view cannot invite the previous row's sender.
            holder.mediaAvatarView.setVisibility(View.INVISIBLE);
            holder.mediaOffline.setVisibility(View.GONE);
            holder.mediaOnline.setVisibility(View.GONE);
            holder.mediaNotFriend.setVisibility(View.GONE);
            holder.mediaAvatarView.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Deletes a failed message. Storage removal runs on a worker thread. Removal from the list,
     * the broadcast and the conversation summary update then run on the UI thread in
     * onPostExecute.
     */
    private void deleteFailedMessage(final ChatMessage message) {
        final String groupId = message.getGroupId();
        // Without a configured support user, every group is handled as a normal group.
        final String currentGroupId = ChatSettings.getInstance().getSupportUser() == null ? null
                : ChatUtils.generateGroupId(UserSession.getInstance().getUserId(), ChatSettings.getInstance().getSupportUser().getId());
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // Messages in the support conversation stay in storage. For any other group the
                // message is removed from the cache, and when the cache returns false a direct
                // database delete by cid runs instead.
                if (!groupId.equals(currentGroupId)) {
                    if (!ChatDatabase.getInstance().removeChatMessage(message.getCid())) {
                        ChatDbHelper.deleteMessagesByCid(message.getCid());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Removes the entry from the shared list by equals. The row disappears when
                // notifyDataSetChanged runs at the end.
                messages.remove(message);

                ChatBroadcaster.removeMessage(message, "retry");
                // The summary is rebuilt only for groups other than the support conversation, the
                // same condition as the storage branch.
                if (!groupId.equals(currentGroupId)) {
                    ChatDatabase.getInstance().purgeChatMessagesExceptCurrentGroup();

                    ChatConversation group = ChatDatabase.getInstance().getGroup(groupId);
                    // The summary is rebuilt from the newest message still in storage. If that
                    // message has status -2, the group's isRead is set to -1; any other status
                    // sets 0.
                    ChatMessage lastMsg = ChatDbHelper.getLastGroupMessage(groupId);
                    if (lastMsg != null && group != null) {
                        group.setLastMessage(lastMsg.getMessage());
                        if (lastMsg.getStatus() == -2) {
                            group.setIsRead(-1);
                        } else {
                            group.setIsRead(0);
                        }
                        ChatDatabase.getInstance().putGroup(group);
                    } else if (group != null) {
                        // Day la truong hop xoa tin cuoi cung nen can thay ten tin nhan cuoi cung.
                        String lastMessageTitle = MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_no_message_title"));
                        // Only this branch calls refreshUi. The branch above saves the group
                        // without it.
                        group.setLastMessage(lastMessageTitle);
                        group.setIsRead(0);
                        ChatDatabase.getInstance().putGroup(group);
                        // Cap nhat lai thong tin list group
                        ChatBroadcaster.refreshUi();
                    }
                }
                // Runs on both branches, so the removal from the list is redrawn even for the
                // support conversation.
                notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offers a friend request to a cached user who is not yet a friend. Nothing happens for null
     * or for a user whose isFriend is 1. When isRequest is 0 a confirm dialog is shown; any other
     * value shows an information dialog instead.
     */
    private void inviteFriend(final CachedFriend friend) {
        final CachedFriend fr = friend;
        if (fr != null && fr.getIsFriend() != 1) { // chua phai ban be
            if(fr.getIsRequest() == 0) { // co the gui loi moi
                AppGuiManager
                        .getInstance()
                        .ShowActionDiaLog(
                                MoboSDK.getInstance()
                                        .getActivity()
                                        .getString(
                                                ResourceHelper
                                                        .getStringId("LayerActivePhone_dialog_phone_used_title")),
                                MoboSDK.getInstance().getActivity()
                                        .getString(ResourceHelper.getStringId("sdk_mobo_menu_chat_not_friend_warning_content")),
                                MoboSDK.getInstance().getActivity()
                                        .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")),
                                MoboSDK.getInstance().getActivity()
                                        .getString(ResourceHelper.getStringId("UpdateVersion_dialog_button_ok")),
                                new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        AppGuiManager.dialog.dismiss();
                                    }
                                }, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            final ChatApi manager = ChatApi.getInstance();
                                            final String friendId = String.valueOf(fr.getId());
                                            // The dialog is dismissed right after the request
                                            // starts, without waiting for the result. The
                                            // callbacks only log and update the cache.
                                            manager.friendInvite(friendId,
                                                    new ResultListener<String>() {

                                                        @Override
                                                        public void onFail(
                                                                String message) {
                                                            SdkLogger.getInstance()
                                                                    .error("AdapterMenuChatIM",
                                                                            "inviteFriend onFail: "
                                                                                    + message);
                                                        }

                                                        @Override
                                                        public void onSuccess(
                                                                String result) {

                                                            // Performs a invite action
                                                            // successfully
                                                            fr.setIsRequest(1);
                                                            // Setting isRequest to 1 and saving it to the cache
                                                            // means later taps, on this object or on a copy read
                                                            // again from the cache, go to the information dialog
                                                            // instead.
                                                            ChatDatabase.getInstance()
                                                                    .addUser(fr);
                                                            SdkLogger.getInstance()
                                                                    .debug("AdapterMenuChatIM",
                                                                            "Inviting friend is successful");
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            // An exception thrown while starting the request is
                                            // logged, and the dialog still closes on the next
                                            // line.
                                            SdkLogger.getInstance()
                                                    .error("AdapterMenuChatIM",
                                                            "Inviting friend error: "
                                                                    + e.getMessage());
                                        }
                                        AppGuiManager.dialog.dismiss();
                                    }
                                });
                }else{
                // Reached when a request is already pending, that is when isRequest is not 0.
                AppGuiManager
                        .getInstance()
                        .showOKDialog(
                                MoboSDK.getInstance()
                                        .getActivity()
                                        .getString(
                                                ResourceHelper
                                                        .getStringId("menu_chat_admin_mobo_friend_request")),
                                MoboSDK.getInstance()
                                        .getActivity()
                                        .getString(
                                                ResourceHelper
                                                        .getStringId("LayerActivePhone_dialog_phone_used_title")),
                                MoboSDK.getInstance()
                                        .getActivity()
                                        .getString(
                                                ResourceHelper
                                                        .getStringId("UpdateVersion_dialog_button_ok")));
            }
        }
    }

    /**
     * Person rows show the message text as plain text, not parsed as HTML.
     */
    private View bindPersonItem(View convertView, ViewGroup parent, ChatMessage message) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_pm_person_item"), parent,
                    false);
            holder = new ViewHolder();
            holder.personName = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_pm_person_item_tv_name"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.personName.setText(message.getMessage());
        return convertView;
    }

    /**
     * Binds an incoming text row. The text sizing follows the rule for the user's own rows. The
     * sender is shown either with the support user's avatar or with the cached friend's avatar and
     * status badges.
     */
    private View bindOtherTextMessage(View convertView, ViewGroup parent, ChatMessage message, int position) {
        final CachedFriend friend;
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_not_mine_item"), parent,
                    false);
            holder = new ViewHolder();
            holder.notMineMessage = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_tv_message"));
            holder.notMineTime = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_tv_time"));
            holder.notMineAvatarView = (RelativeLayout) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_rl_avatar_view"));
            holder.notMineAvatar = (ViewCircleImageView) convertView
                    .findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_iv_avatar_info"));
            holder.notMineOnline = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_iv_online"));
            holder.notMineOffline = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_iv_offline"));
            holder.notMineNotFriend = (ImageView) convertView
                    .findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_not_mine_item_iv_notfriend"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int listWidth = ChatSessionManager.getInstance().getMessageListWidth();
        // Same width rule as own messages: a list 1000 pixels wide gives 200 here and a maximum
        // bubble width of 800.
        int numberChar = Math.round(listWidth / 5);
        Spannable tagColored = EmoticonData.buildEmoticonText(MoboSDK.getInstance().getActivity(), message.getMessage(), 20);
        holder.notMineMessage.setText(tagColored);
        holder.notMineMessage.setMaxWidth(listWidth - numberChar);
        holder.notMineTime.setText(ChatUtils.formatTime(message.getTime()));
        // The configured support user is checked first. That sender always shows the online badge,
        // has no tap action and is never looked up in the friend cache.
        if (ChatSettings.getInstance().getSupportUser() != null
                && message.getFromUserId().equals(ChatSettings.getInstance().getSupportUser().getId())) {
            String thumb = ChatUtils.toAbsoluteThumbnailUrl(ChatSettings.getInstance().getSupportUser().getAvatar());
            if (thumb != null) {
                holder.notMineAvatar.setImageUrl(thumb);
            }
            holder.notMineOffline.setVisibility(View.GONE);
            holder.notMineOnline.setVisibility(View.VISIBLE);
            holder.notMineNotFriend.setVisibility(View.GONE);
            holder.notMineAvatarView.setOnClickListener(null);
        } else {
            // fromUserId must be a decimal number string here, as for media rows. The avatar
            // listener below is set even when friend is null, and inviteFriend then does nothing.
            friend = ChatDatabase.getInstance().getUser(Long.valueOf(message.getFromUserId())); // lấy trường thông tin ban bè
            if (friend != null) {
                String thumb = ChatUtils.toAbsoluteThumbnailUrl(friend.getAvatar());
                if (thumb != null) {
                    holder.notMineAvatar.setImageUrl(thumb);
                }
                if (friend.getIsFriend() == 1) {// user da la ban be
                    if (friend.getIsOnline() == 1) { // ban be dang online
                        holder.notMineOffline.setVisibility(View.GONE);
                        holder.notMineOnline.setVisibility(View.VISIBLE);
                        holder.notMineNotFriend.setVisibility(View.GONE);
                    } else {
                        holder.notMineOffline.setVisibility(View.VISIBLE);
                        holder.notMineOnline.setVisibility(View.GONE);
                        holder.notMineNotFriend.setVisibility(View.GONE);
                    }
                } else {
                    holder.notMineOffline.setVisibility(View.GONE);
                    holder.notMineOnline.setVisibility(View.GONE);
                    holder.notMineNotFriend.setVisibility(View.VISIBLE);
                }
            }

            // Cho phep gui loi moi ket ban
            holder.notMineAvatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteFriend(friend);
                }
            });
        }
        // Visibility is reset before the grouping check, which applies to support and regular
        // senders alike and uses the same rule as media rows.
        holder.notMineAvatarView.setVisibility(View.VISIBLE);
        int previousIndex = position - 1;
        if (previousIndex >= 0) {
            ChatMessage previousMessage = messages.get(previousIndex);
            if (previousMessage.getType() == OTHER_MEDIA_TYPE || previousMessage.getType() == OTHER_TEXT_TYPE) {
                if (message.getFromUserId().equals(previousMessage.getFromUserId())) { // cung nguoi gui voi tin truoc thi an avatar view
                    holder.notMineAvatarView.setVisibility(View.INVISIBLE);
                } else
                    holder.notMineAvatarView.setVisibility(View.VISIBLE);
            }

        } // end if previousIndex >=0
        return convertView;
    }

    /**
     * Resends a failed message. It deletes the old copy and queues a fresh one whose id, cid and
     * time all come from one currentTimeMillis value, so the three match.
     */
    private void resendMessage(final ChatMessage message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the delete starts. The dialog is hidden again in
                // onPostExecute.
                AppUtils.showWaitingDialog();

            }

            @Override
            protected Void doInBackground(Void... params) {
                // Same delete as deleteFailedMessage, cache first and then the database by cid,
                // but with no exception for the support group.
                if (!ChatDatabase.getInstance().removeChatMessage(message.getCid())) {
                    ChatDbHelper.deleteMessagesByCid(message.getCid());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                AppUtils.hideWatingDialog();
                // The old row is removed through the broadcaster before the replacement is added.
                ChatBroadcaster.removeMessage(message, "retry");
                ChatMessage msg = new ChatMessage();
                // One timestamp serves as id, time and cid. bindMineMessage later reads this id as
                // a timestamp for its date label.
                Long time = System.currentTimeMillis();
                msg.setId(time);
                msg.setMessage(message.getMessage());
                msg.setFromUserId(UserSession.getInstance().getUserId());
                msg.setGroupId(message.getGroupId());
                msg.setTime(time);
                msg.setIsGroup(message.getIsGroup());
                msg.setCid(String.valueOf(time));
                msg.setType(MINE);
                // Status 3 makes bindMineMessage show the sending indicator for this message.
                msg.setStatus(3);
                ChatDatabase.getInstance().addChatMessage(msg);
                // The status broadcast is sent only while the chat room is on screen. The cache
                // entry above is added either way.
                if (ChatSessionManager.getInstance().isChatRoomShown()) {
                    ChatBroadcaster.updateMessageStatus(msg, "retry");
                }
                String lastMessage = "";
                if (!TextUtils.isEmpty(message.getMessage())) {
                    // The preview is capped at 40 characters. A 45-character text becomes its
                    // first 40 characters plus "...", shorter text is kept whole, and an empty or
                    // null text leaves an empty preview.
                    if (message.getMessage().length() > 40) {
                        lastMessage = message.getMessage().substring(0, 40) + "...";
                    } else {
                        lastMessage = message.getMessage();
                    }
                }
                // In a group chat, prefix the sender's name
                if (message.getIsGroup() == 1) {
                    // The preview is HTML. Only when isGroup is 1 is the user's full name added
                    // before it, in bold black.
                    lastMessage = "<font color=#000000><b>" + UserSession.getInstance().getFullname() + "</b></font>: " + lastMessage;
                }
                // If the group is missing, the summary update is skipped but the message is still
                // sent.
                ChatConversation group = ChatDatabase.getInstance().getGroup(message.getGroupId());
                if (group != null) {
                    group.setIsRead(0);
                    group.setLastMessage(lastMessage);
                    group.setLastTime(time); // cap nhat thoi gian gui tin nhan moi
                    ChatDatabase.getInstance().putGroup(group); // cap nhat lai thong tin list group
                }

                // The send carries the same time string that was used as the new local cid.
                SmartfoxService.sendTextMessage(message.getMessage(), message.getGroupId(), String.valueOf(time));
                // Closes the error menu from which the resend was started.
                AppGuiManager.dialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leave, added and change-name rows all parse the stored message as HTML, so markup such as
     * font colours in the text shows styled.
     */
    private View bindLeaveMessage(View convertView, ViewGroup parent, ChatMessage message) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_leave_item"), parent,
                    false);
            holder = new ViewHolder();
            holder.leaveText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_group_status_item_tv_leave"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Spanned ColoredLeaveMessage;
        ColoredLeaveMessage = Html.fromHtml(message.getMessage());
        holder.leaveText.setText(ColoredLeaveMessage);
        return convertView;
    }

    /**
     * Same pattern as leave rows, with its own layout and text view.
     */
    private View bindAddedMessage(View convertView, ViewGroup parent, ChatMessage message) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_added_item"), parent,
                    false);
            holder = new ViewHolder();
            holder.addedText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_group_status_item_tv_added"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Spanned ColoredAddedMessage;
        ColoredAddedMessage = Html.fromHtml(message.getMessage());
        holder.addedText.setText(ColoredAddedMessage);

        return convertView;
    }

    /**
     * Same pattern as leave rows, for group renames.
     */
    private View bindChangeNameMessage(View convertView, ViewGroup parent, ChatMessage message) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_change_group_name_item"),
                    parent, false);
            holder = new ViewHolder();
            holder.changeNameText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_group_status_item_tv_change_name"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Spanned ColoredChangeNameMessage;
        ColoredChangeNameMessage = Html.fromHtml(message.getMessage());
        holder.changeNameText.setText(ColoredChangeNameMessage);

        return convertView;
    }

    /**
     * Support-done rows ignore the message text and build their own line from a resource string
     * and the message time.
     */
    private View bindSupportDoneMessage(View convertView, ViewGroup parent, ChatMessage message) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_im_gm_support_done_item"), parent,
                    false);
            holder = new ViewHolder();
            holder.supportDoneText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_gm_support_tv_done"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String supportDone = "<b>" + MoboSDK.getInstance().getActivity().getResources().getString(ResourceHelper.getStringId("menu_chat_compose_chat_support_done")) + "</b>";
        // The bold resource text is followed by the message time, a comma and the date, in the
        // form "<b>text</b> time, date".
        String supportDoneFull = supportDone + " " + ChatUtils.formatTime(message.getTime()) + ", " + ChatUtils.formatDate(message.getTime());
        holder.supportDoneText.setText(Html.fromHtml(supportDoneFull));
        return convertView;
    }

    /**
     * Replaces the list and the selected message together and redraws. The new list is the one
     * that deleteFailedMessage later changes.
     */
    public void updateMessages(List<ChatMessage> messages, ChatMessage errorMessage) {
        this.selectedMessage = errorMessage;
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first element equal to this message. The id therefore equals the
        // position unless an earlier element compares equal.
        return messages.indexOf(messages.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        // The type stored on the message is used directly as the view type, so it has to lie
        // between 0 and 7.
        return message.getType();
    }

    @Override
    public int getViewTypeCount() {
        // One more than the highest type constant, SUPPORT_DONE with value 7.
        return 8;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A type that matches no case returns convertView as it was passed in.
        View returnView = convertView;
        final int type = getItemViewType(position);
        ChatMessage message = messages.get(position);
        switch (type) {
            case MINE:
                returnView = bindMineMessage(convertView, parent, message);
                break;
            case OTHER_MEDIA_TYPE:
                returnView = bindOtherMediaMessage(convertView, parent, message, position);
                break;
            case OTHER_TEXT_TYPE:
                returnView = bindOtherTextMessage(convertView, parent, message, position);
                break;
            case PERSON_ITEM:
                returnView = bindPersonItem(convertView, parent, message);
                break;
            case ADDED:
                returnView = bindAddedMessage(convertView, parent, message);
                break;
            case LEAVE:
                returnView = bindLeaveMessage(convertView, parent, message);
                break;
            case CHANGE_GROUP_NAME:
                returnView = bindChangeNameMessage(convertView, parent, message);
                break;
            case SUPPORT_DONE:
                returnView = bindSupportDoneMessage(convertView, parent, message);
                break;
        }
        return returnView;
    }

    /**
     * One holder class serves every row layout. Each bind method fills only its own group of
     * fields and leaves the rest null.
     */
    private static class ViewHolder {
        TextView mineMessage;
        TextView mineTime;
        TextView mineDate;
        TextView mineError;
        LinearLayout mineMessageLayout;
        LinearLayout sentStatusLayout;
        LinearLayout sendingLayout;
        LinearLayout errorLayout;
        TextView sendStatus;
        TextView mediaMessage;
        TextView mediaTime;
        TextView personName;
        ViewCircleImageView mediaAvatar;
        ImageView mediaOnline;
        ImageView mediaOffline;
        ImageView mediaNotFriend;
        RelativeLayout mediaAvatarView;

        TextView leaveText;
        TextView addedText;
        TextView changeNameText;
        TextView supportDoneText;

        TextView notMineMessage;
        TextView notMineTime;
        ViewCircleImageView notMineAvatar;
        ImageView notMineOnline;
        ImageView notMineOffline;
        ImageView notMineNotFriend;
        RelativeLayout notMineAvatarView;
    }

}
