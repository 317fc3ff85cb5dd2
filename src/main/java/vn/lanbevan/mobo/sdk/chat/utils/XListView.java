package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PullListView with the load-more footer as well: pull down to refresh, pull up at the end (or tap
 * the footer) to load more.
 */
public class XListView extends PullListView {

	public interface OnListListener extends OnRefreshListener, LoadMoreListViewFriend.OnLoadMoreListener {
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs, true, true);
	}

	public void setXListViewListener(OnListListener listener) {
		setPullListViewListener(listener);
		loadMoreListener = listener;
	}
}
