package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * List whose header row is pulled down to refresh: released past the header's own height it calls
 * onRefresh and stays open until stopRefresh. Callers count that header as position 0. Its
 * subclasses add a footer that is pulled up (or tapped) to load more: XListView has both,
 * LoadMoreListViewFriend only the footer. Both parts start switched off.
 */
public class PullListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** Finger travel per pixel of header or footer travel. */
	private static final float DRAG_RATE = 1.8f;
	/** How far the footer must be pulled up to load more. */
	private static final int PULL_LOAD_DISTANCE = 50;

	private final View header;
	private final int headerContentHeight;
	private final View headerProgress;
	private final TextView headerHint;
	private final TextView headerTime;
	private boolean refreshEnabled;
	private boolean refreshing;
	private OnRefreshListener refreshListener;

	private final View footerContent;
	private final View footerProgress;
	private final TextView footerHint;
	private boolean loadEnabled;
	private boolean loading;
	LoadMoreListViewFriend.OnLoadMoreListener loadMoreListener;

	private float lastY = -1;

	public PullListView(Context context, AttributeSet attrs) {
		this(context, attrs, true, false);
	}

	PullListView(Context context, AttributeSet attrs, boolean withHeader, boolean withFooter) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// The header shows as much of itself as its top padding leaves: none at first.
		header = inflater.inflate(ResourceHelper.getLayoutId("xlistview_header"), null);
		header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		headerContentHeight = header.getMeasuredHeight();
		headerProgress = header.findViewById(ResourceHelper.getIdId("xlistview_header_progressbar"));
		headerHint = (TextView) header.findViewById(ResourceHelper.getIdId("xlistview_header_hint_textview"));
		headerTime = (TextView) header.findViewById(ResourceHelper.getIdId("xlistview_header_time"));
		setHeaderHeight(0);
		if (withHeader) {
			addHeaderView(header, null, false);
		}

		View footer = inflater.inflate(ResourceHelper.getLayoutId("xlistview_footer"), null);
		footerContent = footer.findViewById(ResourceHelper.getIdId("xlistview_footer_content"));
		footerProgress = footer.findViewById(ResourceHelper.getIdId("xlistview_footer_progressbar"));
		footerHint = (TextView) footer.findViewById(ResourceHelper.getIdId("xlistview_footer_hint_textview"));
		footerContent.setVisibility(GONE);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		if (withFooter) {
			addFooterView(footer, null, false);
		}
	}

	public void setPullListViewListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Switching it off also closes a header left open by a refresh. */
	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
		if (!enable) {
			stopRefresh();
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		refreshing = false;
		headerProgress.setVisibility(GONE);
		setHeaderHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(GONE);
		footerHint.setVisibility(VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getY();
			}
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			int shown = headerHeight();
			int lift = footerLift();
			if (refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && (shown > 0 || dy > 0)) {
				setHeaderHeight((int) (shown + dy / DRAG_RATE));
				setSelection(0);
			} else if (loadEnabled && !loading && getLastVisiblePosition() == getCount() - 1 && (lift > 0 || dy < 0)) {
				setFooterLift((int) (lift - dy / DRAG_RATE));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && headerHeight() > 0) {
				if (headerHeight() > headerContentHeight) {
					refreshing = true;
					headerProgress.setVisibility(VISIBLE);
					headerHint.setText(ResourceHelper.getStringId("xlistview_header_hint_loading"));
					setHeaderHeight(headerContentHeight);
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			if (footerLift() > 0) {
				boolean load = footerLift() > PULL_LOAD_DISTANCE;
				setFooterLift(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int headerHeight() {
		return headerContentHeight + header.getPaddingTop();
	}

	private void setHeaderHeight(int height) {
		header.setPadding(0, Math.max(0, height) - headerContentHeight, 0, 0);
		if (!refreshing) {
			headerHint.setText(ResourceHelper.getStringId(height > headerContentHeight
					? "xlistview_header_hint_ready" : "xlistview_header_hint_normal"));
		}
	}

	private int footerLift() {
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterLift(int lift) {
		((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin = Math.max(0, lift);
		footerContent.requestLayout();
		footerHint.setText(ResourceHelper.getStringId(lift > PULL_LOAD_DISTANCE
				? "xlistview_footer_hint_ready" : "xlistview_footer_hint_normal"));
	}

	private void startLoadMore() {
		if (!loadEnabled || loading) {
			return;
		}
		loading = true;
		footerProgress.setVisibility(VISIBLE);
		footerHint.setVisibility(INVISIBLE);
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}
}
