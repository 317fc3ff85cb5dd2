package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Friend list that loads its next page when pulled up at the end or when its footer is tapped.
 * It has no header row, so its positions are the adapter's.
 */
public class LoadMoreListViewFriend extends PullListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public LoadMoreListViewFriend(Context context, AttributeSet attrs) {
		super(context, attrs, false, true);
	}

	public void setPullListViewListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}
}
