/*
 * Feeds a list view with chat history entries, sorted largest id first when the adapter is built.
 * getView picks one of two row layouts for each entry from its activity type. Type "1" rows render
 * the message as HTML, and their links are rewired to open the admin chat through
 * ChatSessionManager and AppGuiManager. Every other row shows a fixed localized placeholder. Both
 * row kinds size their bubble to the notice list width minus a fifth, and show the date line only
 * for entries not from today.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

public class ChatHistoryAdapter extends BaseAdapter {
    private List<MoboMessage> messages;
    private Context mContext;
    public static boolean isCompact = false;
    /**
     * Reassigned each time a row is inflated, so it refers only to the most recently built row.
     */
    private ChatHistoryViewHolder viewHolder;
    /**
     * Width of the notice list as reported by ChatSessionManager when the adapter is built.
     */
    private int totalWidth;
    /**
     * A fifth of totalWidth, subtracted from each bubble's width.
     */
    private int sideMargin;

    private static class ChatHistoryViewHolder {
        ViewCircleImageView requestAvatar, otherAvatar;
        TextView noticeText, requestTimeText, requestDateText;
        TextView messageText, timeText, dateText;
        LinearLayout messageLayout, noticeLayout;
    }

    public ChatHistoryAdapter(Context mContext, List<MoboMessage> messages) {
        this.mContext = mContext;
        this.messages = messages;
        // Sorts the caller's list in place, so the caller also sees the new order.
        ChatHistoryAdapter.this.sortById(messages);
        totalWidth = ChatSessionManager.getInstance().getNoticeListWidth();
        // The division is on ints and truncates before Math.round sees it. A width of 1004 gives
        // 200, so bubbles get 1004 - 200 = 804.
        sideMargin = Math.round(totalWidth / 5);
    }

    private View createOtherMessageView(View retView, ViewGroup parent, MoboMessage message) {
            // The view passed in is not reused; a fresh row is inflated on every call.
            retView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_admin_mobo_other_item"), parent, false);
            viewHolder = new ChatHistoryViewHolder();
            viewHolder.otherAvatar = (ViewCircleImageView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_admin_mobo_other_iv_avatar_info"));
            viewHolder.messageText = (TextView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_admin_mobo_other_tv_message"));
            viewHolder.timeText = (TextView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_admin_mobo_other_tv_time"));
            viewHolder.dateText = (TextView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_admin_mobo_other_tv_date"));
            viewHolder.messageLayout = (LinearLayout) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_admin_mobo_other_ll_message"));
            viewHolder.messageLayout.getLayoutParams().width = totalWidth - sideMargin;
            // The entry's own text is not shown. The row displays this placeholder, read from the
            // SDK activity's resources rather than from mContext.
            String mediaStringOther = MoboSDK.getInstance().getActivity().getResources()
                            .getString(ResourceHelper.getStringId("menu_chat_compose_chat_other_media_message"));
            String thumbnail = ChatUtils.toAbsoluteUrl(message.getAvatar());
            viewHolder.otherAvatar.setImageUrl(thumbnail);
            viewHolder.messageText.setText(Html.fromHtml(mediaStringOther));
            viewHolder.timeText.setText(ChatUtils.formatTime(Long.valueOf(message.getTime())));
            viewHolder.dateText.setText(ChatUtils.formatDate(Long.valueOf(message.getTime())));
            // The time goes to DateUtils.isToday, which takes epoch milliseconds. Entries from
            // earlier days show the date line, and today's entries show only the time.
            if (!DateUtils.isToday(Long.valueOf(message.getTime()))) {
                viewHolder.dateText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dateText.setVisibility(View.GONE);
            }
        return retView;
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags, so a
     * tap sends the link's URL and visible text to gotoChat instead of the default URL handling.
     * The label is copied when the row is built, not at click time.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        final CharSequence label = strBuilder.subSequence(start, end);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // Links with a null or empty URL do nothing when tapped.
                if (span.getURL() != null && !span.getURL().isEmpty()) {
                    gotoChat(span.getURL(), label.toString());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Stores the link's URL and text as the admin chat target and clears the admin-notices-shown
     * flag. These values are set before the chat bubble is shown.
     */
    private void gotoChat(String url, String label) {
        ChatSessionManager.getInstance().setAdminNoticesShown(false);
        ChatSessionManager.getInstance().setAdminUrl(url);
        ChatSessionManager.getInstance().setAdminTitle(label);
        AppGuiManager.getInstance().showChatBubble();
    }

    private View createFriendRequestOkView(View retView, ViewGroup parent, MoboMessage message) {
            retView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_admin_mobo_friend_request_ok_item"), parent, false);
            viewHolder = new ChatHistoryViewHolder();
            viewHolder.requestAvatar = (ViewCircleImageView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_friend_request_ok_iv_avatar"));
            viewHolder.noticeText = (TextView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_friend_request_ok_tv_notice"));
            viewHolder.requestTimeText = (TextView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_friend_request_ok_tv_time"));
            viewHolder.requestDateText = (TextView) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_friend_request_ok_tv_date"));
            viewHolder.noticeLayout = (LinearLayout) retView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_friend_request_ok_ll_notice"));
            viewHolder.noticeLayout.getLayoutParams().width = totalWidth - sideMargin;
            String thumbnail = ChatUtils.toAbsoluteUrl(message.getAvatar());
            viewHolder.requestAvatar.setImageUrl(thumbnail);
            // With no message text, the notice view keeps whatever text the inflated layout has.
            if (message.getMessage() != null) {
                Spanned sp = Html.fromHtml(message.getMessage());
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(sp);
                // The spans are collected into an array before the loop, because each
                // makeLinkClickable call removes a URLSpan from this same builder.
                URLSpan[] urls = strBuilder.getSpans(0, sp.length(), URLSpan.class);
                for (URLSpan span : urls) {
                    makeLinkClickable(strBuilder, span);
                }
                // LinkMovementMethod delivers taps to the ClickableSpans; without it the links
                // would render but never fire.
                viewHolder.noticeText.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.noticeText.setText(strBuilder);
            }
            viewHolder.requestTimeText.setText(String.valueOf(ChatUtils.formatTime(Long.valueOf(message.getTime()))));
            viewHolder.requestDateText.setText(String.valueOf(ChatUtils.formatDate(Long.valueOf(message.getTime()))));
            if (!DateUtils.isToday(Long.valueOf(message.getTime()))) {
                viewHolder.requestDateText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.requestDateText.setVisibility(View.GONE);
            }
        return retView;
    }

    /**
     * Orders the list by id, largest first, in place with a quadratic exchange sort: for each slot
     * i, it swaps in any later entry with a bigger id. Each swap uses remove and add at the same
     * index, so the size stays the same. For ids 3, 7, 5, slot 0 swaps 3 and 7 to give 7, 3, 5,
     * then slot 1 swaps 3 and 5 to give 7, 5, 3. Equal ids are never swapped, and lists of size 0
     * or 1 are left as they are.
     */
    private void sortById(List<MoboMessage> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = i + 1; j < list.size(); j++) {
                // Both entries are re-read for every j, so after a swap the comparison goes on
                // with the new, larger entry at i.
                MoboMessage message1 = list.get(i);
                MoboMessage message2 = list.get(j);
                if (message1.getId() < message2.getId()) {
                    list.remove(i);
                    list.add(i, message2);
                    list.remove(j);
                    list.add(j, message1);
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // A null list counts as empty here; getItem and getView index the list directly.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf returns the first position whose entry equals this one. That is i unless an
        // earlier entry compares equal.
        return messages.indexOf(messages.get(i));
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        messages.get(i).getActivityType();
        MoboMessage chatMessage = messages.get(i);
        if (chatMessage != null) {
            // Activity type "1" selects the HTML notice row with clickable links; any other value,
            // null included, gets the placeholder row.
            if ("1".equals(chatMessage.getActivityType())) {
                view = createFriendRequestOkView(view, viewGroup, chatMessage);
            } else {
                view = createOtherMessageView(view, viewGroup, chatMessage);
            }
        }

        // For a null entry, the view passed in is returned unchanged.
        return view;
    }

}
