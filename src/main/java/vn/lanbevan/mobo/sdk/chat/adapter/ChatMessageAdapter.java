package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URLDecoder;
import java.util.List;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.AdminMessage;
import vn.lanbevan.mobo.sdk.chat.core.ChatPayload;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.core.SystemMessageSender;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;
import vn.lanbevan.sdk.lib.Message;

/**
 * The Class ChatMessageAdapter.
 */
public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * Shared by every row: getEventView overwrites it with the activity type of the event row it
	 * is binding.
	 */
	private Context mContext;
	private List<SystemMessageSender> messages;
	private int type;
	/**
	 * One field for the whole adapter, holding the URL of the type-4 event row bound most
	 * recently. Each bind copies it into that row's click listener.
	 */
	private String clickUrl;

	/**
	 * Instantiates a new chat message adapter.
	 *
	 * @param context
	 *            the context
	 * @param messages
	 *            the messages
	 */
	public ChatMessageAdapter(Context context, List<SystemMessageSender> messages) {
		this.mContext = context;
		this.messages = messages;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return (messages != null) ? messages.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return (messages != null) ? messages.get(position) : (SystemMessageSender) messages.get(0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// getItemViewType must return only 0 to 3, because ListView requires view types in [0,
		// getViewTypeCount()).
		return 4;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// Parses the payload on every call, and getView calls this again for each bind.
		int type = -1;
		SystemMessageSender message = (SystemMessageSender) messages.get(position);
        ChatPayload payload = Message.fromJson(message.getContent(), ChatPayload.class);
		// Checked before the payload, so the current user's own messages are always type 0, even
		// with a hide message or an unparsable payload. A null or empty-hide payload reaches type
		// 1 or 2 only for other users.
		if (UserSession.getInstance().getUserId().equals(message.getUserId())) {
            // Message sent by current user
			type = 0;
        } else if (payload != null && TextUtils.isEmpty(payload.getHideMessage())){
            // Message sent by other users
            if("6".equals(payload.getActivityType())){
                // Other media message
                type = 2;
            } else {
                // Event message
                type = 1;
            }
        } else {
			// Hidden message displaying in room chat
			type = 3;
		}

		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SystemMessageSender message = (SystemMessageSender)messages.get(position);
		// Type 3 gets an empty placeholder view for hidden messages.
		switch (getItemViewType(position)) {
			case 0:
				view = getSendView(convertView, parent, message);
				break;
			case 1:
				view = getEventView(convertView, parent, message);
				break;
			case 2:
				view = getOtherView(convertView, parent, message);
				break;
			case 3:
				if (view == null) {
					view = new View(mContext);
				}
				break;
		}
		return view;
	}

	/**
	 * Through the <code>convertView</code> get <code>ViewHolder</code> of send_view.
	 * If <code>convertView</code> is null then it will be init and binding item with the data of <code>message<code/>.
	 *
	 * @param convertView {@link android.view.View}
	 * @param parent {@link android.view.ViewGroup}
	 * @param message <code>SystemMessageSender</code>
     * @return {@link android.view.View}
     */
	private View getSendView(View convertView, ViewGroup parent, final SystemMessageSender message) {

		// When a recycled view is passed in, this holder is replaced by the tagged one.
		SendViewHolder holder = new SendViewHolder();

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).
					inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_event_mobo_item_send"), parent, false);
			holder.messageText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_item_send_tv_message"));
			holder.timeText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_item_send_tv_time"));
			holder.dateText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_item_send_tv_date"));
			convertView.setTag(holder);
		} else {
			holder = (SendViewHolder) convertView.getTag();
		}

		if (message != null) {
            // Any failure, such as a null payload or an undecodable message, is swallowed. Fields
            // set before the failing step keep their new values and the rest keep their previous
            // ones.
            try {
                final ChatPayload payload = Message.fromJson(message.getContent(), ChatPayload.class);
                // URLDecoder turns "+" into a space and decodes %XX escapes as UTF-8.
                holder.messageText.setText(URLDecoder.decode(payload.getMessage(), "UTF-8"));
                holder.timeText.setText(String.valueOf(ChatUtils.formatTime(payload.getTime())));
                holder.dateText.setText(String.valueOf(ChatUtils.formatDate(payload.getTime())));
                // The date label is shown only for messages not sent today. The time label is
                // always shown.
                if (!DateUtils.isToday(payload.getTime())) {
                    holder.dateText.setVisibility(View.VISIBLE);
                } else {
                    holder.dateText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

		}

		return convertView;
	}

	/**
	 * Loads an image for an event message.
	 *
	 * @param context		{@link Context}
	 * @param holder		<code>EventViewHolder</code>
	 * @param imageUrl		<code>String</code> the URL to the image
     */
	private void loadEventImage(Context context, EventViewHolder holder, String imageUrl) {
		// Tagging the request with the context lets Picasso pause or cancel all image loads for
		// that context together.
		Picasso.with(context).load(imageUrl).tag(context).into(holder.eventImage);
	}

	/**
	 * Transforms URL (clickable) of a message.
	 *
	 * @param strBuilder		<code>SpannableStringBuilder</code> a message with a URL to be converted to an HTML link.
	 * @param urlSpan			<code>URLSpan</code>
     */
	private void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan urlSpan) {
		int start = strBuilder.getSpanStart(urlSpan);
		int end = strBuilder.getSpanEnd(urlSpan);
		CharSequence sequence = strBuilder.subSequence(start, end);
		// The visible link text is captured here, before the span is replaced.
		final String name = sequence.toString();
		int flags = strBuilder.getSpanFlags(urlSpan);
		// Creates annotation action for the URL link
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				if(urlSpan.getURL() != null && !urlSpan.getURL().isEmpty()) {
					// The span's URL is stored as the admin name and the link text as the admin
					// avatar.
					ChatSessionManager.getInstance().setAdminUrl(urlSpan.getURL());
					ChatSessionManager.getInstance().setAdminTitle(name);
					ChatSessionManager.getInstance().setEventViewShown(false);
					AppGuiManager.getInstance().showChatBubble();
				}
			}
		};
		// Converts span to the annotation
		strBuilder.setSpan(clickable, start, end, flags);
		// URLSpan is itself a ClickableSpan. Removing it leaves only the new span under the touch,
		// so LinkMovementMethod does not also run the URLSpan's own action.
		strBuilder.removeSpan(urlSpan);
	}

	/**
	 * Customizes an item's view.
	 *
	 * @param holder			<code>EventViewHolder</code>
	 * @param payload			<code>ChatPayload</code>
	 * @param eventType			<code>int</code>
     */
	private void bindEventItem(EventViewHolder holder, ChatPayload payload, int eventType) {
        try {
            // Collects main information of a message
            String message = URLDecoder.decode(payload.getMessage(), "UTF-8");
            // Html.fromHtml treats raw newlines as whitespace. Turning them into <br /> keeps the
            // line breaks.
            if(message.contains("\n")){
                message = message.replaceAll("\n", "<br />");
            }
            AdminMessage adminMessage = new AdminMessage();
            CharSequence txt = "";
            // A JSON message is read as an AdminMessage and only its desc is rendered. Any other
            // text is rendered whole as HTML and keeps the default AdminMessage.
            if (ChatUtils.isValidJson(message)) {
                adminMessage = Message.fromJson(message, AdminMessage.class);
                txt = Html.fromHtml(adminMessage.getDesc());
            } else {
                txt = Html.fromHtml(message);
            }
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(txt);
            // Every URLSpan produced by fromHtml is swapped for a click that opens the chat bubble
            // instead.
            URLSpan[] urls = strBuilder.getSpans(0, txt.length(), URLSpan.class);
            for(URLSpan url : urls) {
                makeSpanClickable(strBuilder, url);
            }
            // Without LinkMovementMethod, the clickable spans would not receive touches.
            holder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.descriptionText.setText(strBuilder);
            // Displays time information
            holder.timeText.setText(String.valueOf(ChatUtils.formatTime(payload.getTime())));
            holder.dateText.setText(String.valueOf(ChatUtils.formatDate(payload.getTime())));
            if (!DateUtils.isToday(payload.getTime())) {
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }
            // Displays custom information according to a type of a message
            String url = "";
            // A missing or empty cover hides the image and both extra labels, whatever the event
            // type.
            if (adminMessage.getCover() != null && !adminMessage.getCover().isEmpty()) {
                holder.eventImage.setVisibility(View.VISIBLE);
                holder.gameNameText.setVisibility(View.VISIBLE);
                holder.eventNumbersText.setVisibility(View.VISIBLE);

                switch (eventType) {
                    case 2:
                        // Picks the cover image folder matching the screen density
                        String density;
                        // Any density not listed here falls back to "xxhdpi". For example, 320 dpi
                        // gives "xhdpi", and 420 or 560 dpi gives "xxhdpi".
                        switch (mContext.getResources().getDisplayMetrics().densityDpi) {
                            case DisplayMetrics.DENSITY_LOW:
                                density = "ldpi";
                                break;
                            case DisplayMetrics.DENSITY_MEDIUM:
                                density = "mdpi";
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                                density = "hdpi";
                                break;
                            case DisplayMetrics.DENSITY_XHIGH:
                                density = "xhdpi";
                                break;
                            case DisplayMetrics.DENSITY_XXHIGH:
                            default:
                                density = "xxhdpi";
                                break;
                        }
                        String media = adminMessage.getCover();
                        // A cover containing "http" anywhere is used as is. Otherwise it is
                        // appended to the account name with the density folder. For example, cover
                        // "a.png" at 240 dpi gives
                        // <accountName>images/games/cover_image/hdpi/a.png.
                        url = (null != media && !media.isEmpty()) ? (!media.contains("http") ?
                                ChatSettings.getInstance().getMediaUrl() + "images/games/cover_image/" + density + "/" + media : media) : "";
                        loadEventImage(mContext, holder, url);
                        holder.gameNameText.setText(adminMessage.getName());
                        holder.eventNumbersText.setText(adminMessage.getDownload() + " "
                                + MoboSDK.getInstance().getActivity().getResources().
								getString(ResourceHelper.getStringId("sdk_chat_event_mobo_type2_download_title")));
                        break;
                    case 3:
                        url = ChatUtils.toAbsoluteUrl(adminMessage.getCover());
                        loadEventImage(mContext, holder, url);
                        holder.gameNameText.setText(adminMessage.getName());
                        holder.eventNumbersText.setText(adminMessage.getTotalMembers() + " "
                                + MoboSDK.getInstance().getActivity().getResources().
								getString(ResourceHelper.getStringId("sdk_chat_event_mobo_type2_member_title")));
                        break;
                    case 4:
                        url = ChatUtils.toAbsoluteUrl(adminMessage.getCover());
                        // Type 4 sets only the image and hides the name and count labels.
                        holder.gameNameText.setVisibility(View.GONE);
                        holder.eventNumbersText.setVisibility(View.GONE);
                        clickUrl = adminMessage.getUrl();
                        loadEventImage(mContext, holder, url);
                        break;
                }
            } else {
                holder.eventImage.setVisibility(View.GONE);
                holder.gameNameText.setVisibility(View.GONE);
                holder.eventNumbersText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
	}

	/**
	 * Through the <code>convertView</code> get <code>ViewHolder</code> of event_mobo_item_view.
	 * If <code>convertView</code> is null then it will be init and binding item with the data of <code>message<code/>.
	 *
	 * @param convertView {@link android.view.View}
	 * @param parent {@link android.view.ViewGroup}
	 * @param message <code>SystemMessageSender</code>
     * @return {@link android.view.View}
     */
	private View getEventView(View convertView, ViewGroup parent, final SystemMessageSender message) {

		EventViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).
					inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_event_mobo_item"), parent, false);
			holder = new EventViewHolder();
			holder.avatar = (ViewCircleImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_iv_avatar"));
			holder.eventImage = (ImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_iv_event_pic"));
			holder.descriptionText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_tv_description"));
			holder.gameNameText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_tv_game_name"));
			holder.eventNumbersText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_tv_event_numbers"));
			holder.timeText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_tv_time"));
			holder.dateText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_event_item_tv_date"));
			convertView.setTag(holder);
		} else {
			holder = (EventViewHolder) convertView.getTag();
		}

        if (message != null) {
			// Loads an avatar of the user who posted a message
            String avatarUrl = ChatUtils.toAbsoluteUrl(message.getAvatar());
			// The avatar is loaded before the payload is parsed, so it updates even when the rest
			// of the binding is skipped.
			holder.avatar.setImageUrl(avatarUrl);
			final ChatPayload payload = Message.fromJson(message.getContent(), ChatPayload.class);
            // A non-numeric activity type leaves the row unbound and keeps the click listener from
            // the last bind.
            if (ChatUtils.isNumeric(payload.getActivityType())) {
                type = Integer.parseInt(payload.getActivityType());
                clickUrl = null;
                bindEventItem(holder, payload, type);
                final String rowClickUrl = clickUrl;
                // A new listener is set on every bind, so a recycled view never acts on the
                // payload of its previous row.
                holder.eventImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-parsed at click time. Types 2 and 3 open the same room, and any other
                        // type does nothing.
                        switch (Integer.parseInt(payload.getActivityType())) {
                            case 2:
                                ChatUtils.openApp(payload.getRoomId(), "event", UserSession.getInstance().getUserId());
                                break;
                            case 3:
								ChatUtils.openApp(payload.getRoomId(), "event", UserSession.getInstance().getUserId());
                                break;
                            case 4:
                                // Uses the URL captured when this row was bound.
                                if(rowClickUrl != null && !rowClickUrl.isEmpty()) {
                                    ChatSessionManager.getInstance().setAdminUrl(rowClickUrl);
                                    ChatSessionManager.getInstance().setAdminTitle(rowClickUrl);
                                    ChatSessionManager.getInstance().setEventViewShown(false);
                                    AppGuiManager.getInstance().showChatBubble();
                                }
                                break;
                        }
                    }
                });
            }
		}

		return convertView;
	}

	/**
	 * Through the <code>convertView</code> get <code>ViewHolder</code> of event_mobo_system_item_view.
	 * If <code>convertView</code> is null then it will be init and binding item with the data of <code>message<code/>.
	 *
	 * @param convertView {@link android.view.View}
	 * @param parent {@link android.view.ViewGroup}
	 * @param message <code>SystemMessageSender</code>
     * @return {@link android.view.View}
     */
	private View getOtherView(View convertView, ViewGroup parent, SystemMessageSender message) {

		OtherViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).
					inflate(ResourceHelper.getLayoutId("sdk_mobo_menu_chat_event_mobo_item_other"), parent, false);
			holder = new OtherViewHolder();
			holder.avatar = (ViewCircleImageView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_other_iv_avatar"));
			holder.messageText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_other_tv_message"));
			holder.timeText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_other_tv_time"));
			holder.dateText = (TextView) convertView.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_event_mobo_other_tv_date"));
			convertView.setTag(holder);
		} else {
			holder = (OtherViewHolder) convertView.getTag();
		}

		if (message != null) {
			// Loads an avatar of the user who posted a message
            String avatarUrl = ChatUtils.toAbsoluteUrl(message.getAvatar());
			holder.avatar.setImageUrl(avatarUrl);

			holder.messageText.setText(Html.fromHtml(MoboSDK.getInstance().getActivity().
					getString(ResourceHelper.getStringId("menu_chat_compose_chat_other_media_message"))));
			// message.getTime() must be a decimal string of epoch milliseconds. Long.valueOf
			// throws NumberFormatException otherwise, and nothing here catches it.
			holder.timeText.setText(ChatUtils.formatTime(Long.valueOf(message.getTime())));
			holder.dateText.setText(ChatUtils.formatDate(Long.valueOf(message.getTime())));
			if (!DateUtils.isToday(Long.valueOf(message.getTime()))) {
				holder.dateText.setVisibility(View.VISIBLE);
			} else {
				holder.dateText.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * The Class SendViewHolder.
	 *
     */
	private static class SendViewHolder {
		TextView messageText;
		TextView dateText;
		TextView timeText;
	}

	/**
	 * The Class EventViewHolder.
	 *
     */
	private static class EventViewHolder {
		ViewCircleImageView avatar;
		ImageView eventImage;
		TextView descriptionText;
		TextView gameNameText;
		TextView eventNumbersText;
		TextView dateText;
		TextView timeText;
	}

	/**
	 * The Class OtherViewHolder.
	 *
     */
	private static class OtherViewHolder {
		ViewCircleImageView avatar;
		TextView messageText;
		TextView dateText;
		TextView timeText;
	}

	/**
	 * This is method to allow synchronous message list update.
	 *
	 * @param newMessages is a list new of message sender.
     */
	public void updateList(List<SystemMessageSender> newMessages) {
		if (newMessages != null) {
			// The given list is stored itself, so later changes to it show up at the next refresh.
			// A null list is ignored and the current one kept.
			this.messages = newMessages;
			notifyDataSetChanged();
		}
	}
}
