/*
 * Backs a chat list of system notices with one row per MoboMessage, picking the row layout from
 * the message's activity type. The constructor sorts the caller's list in place by descending id,
 * and every later read and removal works on that same list. Rows of type "1" carry accept and deny
 * controls that call ChatApi. On a success code those controls update the cached friend, the
 * database member entry and the admin record, then remove the row and redraw. Four public static
 * flags, shared by every instance, decide for each row kind whether selection check icons show.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.DomainConfig;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.ChatApi;
import vn.lanbevan.mobo.sdk.chat.cache.ChatDatabase;
import vn.lanbevan.mobo.sdk.chat.db.model.CachedFriend;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboAdmin;
import vn.lanbevan.mobo.sdk.chat.db.model.MoboMessage;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class FriendRequestAdapter extends BaseAdapter {

    /**
     * Static and shared by every adapter, so each new instance resets its domain URL in the
     * constructor.
     */
    private static Logger logger = new Logger(AppUtils.getSdkVersion());

    /**
     * Holds the caller's own list, not a copy: the sort and the removals made by the accept and
     * deny handlers are visible to whoever passed it in.
     */
    private List<MoboMessage> items;


    private Context mContext;

    /**
     * Each flag governs one row kind: requestSelectionMode for type "1", okRequestSelectionMode
     * for "2", okSelectionMode for "4" and otherSelectionMode for the rest. While a flag is false,
     * both check icons of that kind are hidden. While it is true, one icon shows according to
     * item.isChecked(). Rows only pick up a change when getView runs again, for example after
     * notifyDataSetChanged.
     */
    public static boolean requestSelectionMode;
    public static boolean okRequestSelectionMode;
    public static boolean otherSelectionMode;
    public static boolean okSelectionMode;


    /**
     * Each holder is a local of one create method and is not attached to the row with setTag, so
     * views are looked up again on every getView call.
     */
    private static class RequestViewHolder {
        ImageView uncheckIcon;
        ImageView checkIcon;
        ViewCircleImageView avatar;
        TextView noticeText;
        TextView timeText;
        TextView dateText;
        LinearLayout acceptLayout;
        LinearLayout denyLayout;

    }

    /**
     * Used by createOkView for type "4" rows. It shares its layout and fields with
     * OkRequestAltViewHolder.
     */
    private static class OkRequestViewHolder {
        ViewCircleImageView avatar;
        ImageView checkedIcon;
        ImageView uncheckedIcon;
        TextView noticeText;
        TextView timeText;
        TextView dateText;
    }
    /**
     * Used by createOkRequestView for type "2" rows.
     */
    private static class OkRequestAltViewHolder {
        ViewCircleImageView avatar;
        ImageView checkedIcon;
        ImageView uncheckedIcon;
        TextView noticeText;
        TextView timeText;
        TextView dateText;
    }
    private static class OtherViewHolder {
        ImageView checkedIcon;
        ImageView uncheckedIcon;
        TextView messageText;
        TextView timeText;
        TextView dateText;
    }

    /**
     * Requires a mutable list, because sortByIdDesc reorders it with remove and add.
     */
    public FriendRequestAdapter(Context pContext, List<MoboMessage> messages) {
        logger.setDomainURL(DomainConfig.getInstance().getLogSdkUrl());
        this.mContext = pContext;
        this.items = messages;

        sortByIdDesc(items);
    }

    /**
     * Sorts in place with a selection-style pass: for each slot i, any later element with a larger
     * id is swapped into i. For example, ids [3, 7, 5] become [7, 3, 5] when 3 and 7 swap, then
     * [7, 5, 3] when 3 and 5 swap. With one or no element, the outer loop bound is 0 or -1 and
     * nothing runs.
     */
    private void sortByIdDesc(List<MoboMessage> messages) {
        for (int i = 0; i < messages.size() - 1; i++) {
            for (int j = i + 1; j < messages.size(); j++) {
                MoboMessage item1 = messages.get(i);
                MoboMessage item2 = messages.get(j);
                // item1 and item2 are re-read on every inner step, so after a swap the comparison
                // continues with the new occupant of slot i. Equal ids are never swapped.
                if ((item1.getId() < item2.getId())) {
                    // Swapping by remove and add keeps the list size unchanged between the two
                    // pairs, so index j still points at item2's old slot when it is removed. The
                    // cost is quadratic in the list size.
                    messages.remove(i);
                    messages.add(i, item2);
                    messages.remove(j);
                    messages.add(j, item1);
                }
            }
        }
    }


    @Override
    public int getViewTypeCount() {
        // Matches the four branches of the switch in getView. Every create method inflates a fresh
        // view and never reuses convertView.
        return 4;
    }

    @Override
    public int getCount() {
        // A null list counts as empty here.
        return (items == null) ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf returns the first equal element, so the id equals the position unless an equal
        // message sits earlier. For example, if positions 2 and 5 hold equal messages, position 5
        // reports id 2.
        return items.indexOf(items.get(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        String messageType = items.get(position).getActivityType();

        final MoboMessage item = items.get(position);
        if (item != null) {
            // "1" is a pending friend request with accept and deny controls, "2" and "4" use the
            // accepted-notice layout under different selection flags, and any other type shows a
            // fixed media-message text.
            switch (messageType) {
                case "1":
                    rowView = createRequestView(rowView, parent, item);
                    break;
                case "2":
                    rowView = createOkRequestView(rowView , parent, item);
                    break;
                case "4":
                    // The type "4" branch passes no convertView, since createOkView takes none.
                    rowView = createOkView(parent, item);
                    break;
                default:
                    rowView = createOtherView(rowView, parent, item);
                    break;
            }
        }
        return rowView;
    }


    /**
     * The rowView argument is not read; a new row is inflated on every call.
     */
    private View createRequestView(final View rowView, ViewGroup parent, final MoboMessage item) {
        View mView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(
                "sdk_mobo_menu_chat_assistant_mobo_friend_request_item"), parent, false);
        RequestViewHolder holder = new RequestViewHolder();

        holder.avatar = (ViewCircleImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_iv_avatar"));

        holder.checkIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_iv_check"));
        holder.uncheckIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_iv_uncheck"));
        holder.noticeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_tv_notice"));
        holder.timeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_tv_time"));
        holder.dateText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_tv_date"));

        holder.acceptLayout = (LinearLayout) mView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_friend_request_ll_accept"));
        holder.denyLayout = (LinearLayout) mView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_friend_request_ll_deny"));

        // Request rows use the thumbnail URL form, while the accepted-notice rows use
        // toAbsoluteUrl.
        String avatarUrl = vn.lanbevan.mobo.sdk.chat.utils.ChatUtils.toAbsoluteThumbnailUrl(item.getAvatar());
        holder.avatar.setImageUrl(avatarUrl);

        if (requestSelectionMode) {
            if (item.isChecked()){
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.uncheckIcon.setVisibility(View.GONE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
                holder.uncheckIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.uncheckIcon.setVisibility(View.GONE);

        }

        // An empty or null message leaves the text view with whatever the layout defines.
        if (item.getMessage() != null && !item.getMessage().isEmpty()) {
            holder.noticeText.setText(item.getMessage());
        }

        // Time is an epoch-millisecond string parsed with Long.valueOf. The guard skips both
        // labels when it is null or empty.
        if (item.getTime() != null && !item.getTime().isEmpty()) {
            holder.timeText.setText(String.valueOf(ChatUtils.formatTime(Long.valueOf(item.getTime()))));
            holder.dateText.setText(String.valueOf(ChatUtils.formatDate(Long.valueOf(item.getTime()))));
        }

        // The date shows only for times not on the current day, so today's rows show just the
        // time. A missing time also hides the date.
        if (item.getTime() != null && !item.getTime().isEmpty()
                && !DateUtils.isToday(Long.valueOf(item.getTime()))) {
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        holder.acceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection and a live SmartfoxService connection, the tap does
                // nothing and gives no feedback.
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    try {
                        // The request is identified to the server by its cid. Any exception thrown
                        // while starting the call is caught below and only logged.
                        ChatApi.getInstance().friendAccept(item.getCid(), new ResultListener<String>() {
                            @Override
                            public void onFail(String error) {
                                SdkLogger.getInstance().error("AdapterAdminMobo", "friendAccept onFail: " + error);
                            }

                            @Override
                            public void onSuccess(String result) {
                                // The reply is JSON in the Message shape, and only code "1" counts
                                // as accepted.
                                Message message = Message.GSON.fromJson(result, Message.class);
                                try {
                                    if (message != null) {
                                        if ("1".equals(message.getCode())) {
                                            // userId is parsed as a number. A non-numeric value
                                            // throws before any removal, is caught below and
                                            // leaves the list unchanged. The cached user is marked
                                            // as a friend only if it is already in the database.
                                            CachedFriend friend = ChatDatabase.getInstance()
                                                    .getUser(Long.valueOf(item.getUserId()));
                                            if (friend != null) {
                                                friend.setIsFriend(1);
                                                ChatDatabase.getInstance().addUser(friend);
                                            }
                                            // The request is removed from the database first and
                                            // then from the list, so the two stay in step. An
                                            // accepted notice that arrived first shares its cid
                                            // and sits ahead of it, so the last equal row is taken.
                                            ChatDatabase.getInstance().removeMember(item.getCid());
                                            items.remove(items.lastIndexOf(item));
                                            // The admin record with key "1" tracks this list. When
                                            // the last row goes, its read flag is set to 0 and
                                            // saved. Otherwise the group's last message becomes
                                            // the message at position 0, which after the
                                            // descending sort is the remaining item with the
                                            // highest id.
                                            MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
                                            if (items.size() == 0) {
                                                admin.setIsRead(0);
                                                ChatDatabase.getInstance().putAdmin(admin);
                                            } else {
                                                ChatDatabase.getInstance().getGroup(item.getGroupId())
                                                        .setLastMessage(items.get(0).getMessage());
                                            }
                                            // Redraws the list so the removed row disappears. Any
                                            // exception above, such as a null admin or group,
                                            // skips this and is only logged.
                                            FriendRequestAdapter.this.notifyDataSetChanged();
                                        } else {
                                            // Any code other than "1" shows the server's message
                                            // in an OK dialog, and the row stays in the list.
                                            AppGuiManager.getInstance().showOKDialog(message.getMsg(),
                                                    MoboSDK.getInstance().getActivity().getResources()
                                                            .getString(ResourceHelper.getStringId("LayerActivePhone_dialog_phone_used_title")),
                                                    MoboSDK.getInstance().getActivity().getResources()
                                                            .getString(ResourceHelper.getStringId("UpdateVersion_dialog_button_ok")));
                                        }
                                    }
                                } catch (Exception e) {
                                    SdkLogger.getInstance().error("AdapterAdminMobo", "friendAccept Error: " + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        SdkLogger.getInstance().error("AdapterAdminMobo", "friendAccept Error: " + e.getMessage());
                    }
                }
            }
        });

        holder.denyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Denying is gated by the same two connection checks as accepting, then asks for
                // confirmation first. The cancel listener only dismisses the shared AppGuiManager
                // dialog.
                if (AppUtils.checkConn(MoboSDK.getInstance().getActivity())
                        && SmartfoxService.isConnected()) {
                    AppGuiManager.getInstance().ShowActionDiaLog(
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_title")),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(ResourceHelper.getStringId("menu_chat_admin_mobo_deny_confirm_message")),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(ResourceHelper.getStringId("menu_chat_setting_delete_messsage_cancel")),
                            MoboSDK.getInstance().getActivity().getResources()
                                    .getString(ResourceHelper.getStringId("menu_chat_admin_mobo_friend_request_deny")),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View cancelView) {
                                    AppGuiManager.dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View denyView) {
                                    try {
                                        // The confirmation dialog closes only on a "1" reply. On
                                        // onFail, or on another code, it stays open and at most a
                                        // log line is written.
                                        ChatApi.getInstance().friendDeny(item.getCid(), new ResultListener<String>() {
                                            @Override
                                            public void onFail(String error) {
                                                SdkLogger.getInstance().error("AdapterAdminMobo", "friendDeny onFail: " + error);
                                            }

                                            @Override
                                            public void onSuccess(String result) {
                                                try {
                                                    Message message = Message.GSON.fromJson(result, Message.class);
                                                    if (message != null && "1".equals(message.getCode())) {
                                                        CachedFriend friend = ChatDatabase.getInstance()
                                                                .getUser(Long.valueOf(item.getUserId()));
                                                        if (friend != null) {
                                                            // Mirrors the accept path but sets the friend flag
                                                            // to 0.
                                                            friend.setIsFriend(0);
                                                            ChatDatabase.getInstance().addUser(friend);
                                                        }
                                                        AppGuiManager.dialog.dismiss();
                                                        ChatDatabase.getInstance().removeMember(item.getCid());
                                                        // remove(Object) drops the first equal element. The
                                                        // accept path instead removes the last equal one.
                                                        items.remove(item);
                                                        // The admin object is read before refreshAdmin runs,
                                                        // and that earlier instance is the one modified and
                                                        // saved when the list empties.
                                                        MoboAdmin admin = ChatDatabase.getInstance().getAdmin("1");
                                                        ChatDatabase.getInstance().refreshAdmin("1");
                                                        if (items.size() == 0) {
                                                            admin.setIsRead(0);
                                                            ChatDatabase.getInstance().putAdmin(admin);
                                                        } else {
                                                            ChatDatabase.getInstance().getGroup(item.getGroupId())
                                                                    .setLastMessage(items.get(0).getMessage());
                                                        }
                                                        FriendRequestAdapter.this.notifyDataSetChanged();
                                                    }
                                                } catch (Exception e) {
                                                    SdkLogger.getInstance().error("AdapterAdminMobo", "friendDeny Error: " + e.getMessage());
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        SdkLogger.getInstance().error("AdapterAdminMobo", "friendDeny Error: " + e.getMessage());
                                    }
                                }
                            });
                }
            }
        });

        return mView;
    }

    /**
     * Builds type "2" rows. Unlike createRequestView, it parses time without a null or empty
     * check, so a non-numeric or missing time makes Long.valueOf throw NumberFormatException out
     * of getView.
     */
    private View createOkRequestView(View rowView, ViewGroup parent, MoboMessage item) {
        View mView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(
                "sdk_mobo_menu_chat_assistant_mobo_friend_request_ok_item"), parent, false);
        OkRequestAltViewHolder holder = new OkRequestAltViewHolder();

        holder.avatar = (ViewCircleImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_avatar"));

        holder.checkedIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_checked"));
        holder.uncheckedIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_unchecked"));
        holder.noticeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_notice"));
        holder.timeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_time"));
        holder.dateText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_date"));

        String avatarUrl = vn.lanbevan.mobo.sdk.chat.utils.ChatUtils.toAbsoluteUrl(item.getAvatar());
        holder.avatar.setImageUrl(avatarUrl);

        // The message is set as is, so a null message clears the text.
        holder.noticeText.setText(item.getMessage());

        holder.timeText.setText(String.valueOf(ChatUtils.formatTime(Long.valueOf(item.getTime()))));
        holder.dateText.setText(String.valueOf(ChatUtils.formatDate(Long.valueOf(item.getTime()))));

        // As in the request row, the date is shown only for days other than today.
        if (!DateUtils.isToday(Long.valueOf(item.getTime()))) {
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        // Governed by okRequestSelectionMode, separately from the type "4" rows that share this
        // layout.
        if (okRequestSelectionMode) {
            if (item.isChecked()) {
                holder.checkedIcon.setVisibility(View.VISIBLE);
                holder.uncheckedIcon.setVisibility(View.GONE);
            } else {
                holder.checkedIcon.setVisibility(View.GONE);
                holder.uncheckedIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.checkedIcon.setVisibility(View.GONE);
            holder.uncheckedIcon.setVisibility(View.GONE);

        }

        return mView;
    }

    /**
     * Shows the same resource text for every message, parsed as HTML, rather than the item's own
     * content.
     */
    private View createOtherView(View rowView, ViewGroup parent, MoboMessage item) {
        View mView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(
                "sdk_mobo_menu_chat_assistant_mobo_friend_other_item"), parent, false);
        OtherViewHolder holder = new OtherViewHolder();
        holder.checkedIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_menu_chat_assistant_mobo_other_iv_checked"));
        holder.uncheckedIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_menu_chat_assistant_mobo_other_iv_unchecked"));
        holder.messageText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_menu_chat_assistant_mobo_other_tv_message"));
        holder.timeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_menu_chat_assistant_mobo_other_tv_time"));
        holder.dateText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_menu_chat_assistant_mobo_other_tv_date"));

        // getView only calls this for a non-null item, so this branch always runs there. Its time
        // parsing has the same numeric-string precondition as the accepted-notice rows.
        if (item != null) {
            holder.messageText.setText(
                    android.text.Html.fromHtml(MoboSDK.getInstance().getActivity().getString(
                            ResourceHelper.getStringId("menu_chat_compose_chat_other_media_message"))));
            holder.timeText.setText(ChatUtils.formatTime(Long.valueOf(item.getTime())));
            holder.dateText.setText(ChatUtils.formatDate(Long.valueOf(item.getTime())));

            if (!DateUtils.isToday(Long.valueOf(item.getTime()))) {
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            if (otherSelectionMode) {
                if (item.isChecked()) {
                    holder.checkedIcon.setVisibility(View.VISIBLE);
                    holder.uncheckedIcon.setVisibility(View.GONE);
                } else {
                    holder.checkedIcon.setVisibility(View.GONE);
                    holder.uncheckedIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.checkedIcon.setVisibility(View.GONE);
                holder.uncheckedIcon.setVisibility(View.GONE);

            }
        }
        return mView;
    }

    /**
     * Builds type "4" rows from the same layout and view ids as createOkRequestView. The selection
     * icons here follow okSelectionMode.
     */
    private View createOkView(ViewGroup parent, MoboMessage item) {
        View mView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(
                "sdk_mobo_menu_chat_assistant_mobo_friend_request_ok_item"), parent, false);
        OkRequestViewHolder holder = new OkRequestViewHolder();

        holder.avatar = (ViewCircleImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_avatar"));

        holder.checkedIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_checked"));
        holder.uncheckedIcon = (ImageView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_iv_unchecked"));
        holder.noticeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_notice"));
        holder.timeText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_time"));
        holder.dateText = (TextView) mView.findViewById(ResourceHelper.getIdId(
                "sdk_mobo_chat_assistant_mobo_friend_request_ok_tv_date"));

        String avatarUrl = vn.lanbevan.mobo.sdk.chat.utils.ChatUtils.toAbsoluteUrl(item.getAvatar());
        holder.avatar.setImageUrl(avatarUrl);

        holder.noticeText.setText(item.getMessage());

        // The time must be a numeric epoch-millisecond string, because no guard precedes
        // Long.valueOf.
        holder.timeText.setText(String.valueOf(ChatUtils.formatTime(Long.valueOf(item.getTime()))));
        holder.dateText.setText(String.valueOf(ChatUtils.formatDate(Long.valueOf(item.getTime()))));

        if (!DateUtils.isToday(Long.valueOf(item.getTime()))) {
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }

        if (okSelectionMode) {
            if (item.isChecked()) {
                holder.checkedIcon.setVisibility(View.VISIBLE);
                holder.uncheckedIcon.setVisibility(View.GONE);
            } else {
                holder.checkedIcon.setVisibility(View.GONE);
                holder.uncheckedIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.checkedIcon.setVisibility(View.GONE);
            holder.uncheckedIcon.setVisibility(View.GONE);

        }

        return mView;
    }
}
