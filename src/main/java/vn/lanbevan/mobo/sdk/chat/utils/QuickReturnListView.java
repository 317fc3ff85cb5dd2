package vn.lanbevan.mobo.sdk.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview.SwipeMenuListView;

/**
 * Swipe-menu list that tells how far its content has scrolled, in pixels, for the recent-chat
 * screen's quick-return footer. refreshFooterOffset measures the rows (once the list is laid out);
 * until then hasComputedScroll is false. A change in the number of rows measures them again.
 */
public class QuickReturnListView extends SwipeMenuListView {
	/** Top of each row from the top of the content. */
	private int[] rowTops;

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refreshFooterOffset() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}
		rowTops = new int[adapter.getCount()];
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		int top = 0;
		for (int i = 0; i < rowTops.length; i++) {
			rowTops[i] = top;
			View row = adapter.getView(i, null, this);
			row.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			top += row.getMeasuredHeight() + getDividerHeight();
		}
	}

	public boolean hasComputedScroll() {
		return rowTops != null;
	}

	public int getComputedScrollY() {
		if (getAdapter() != null && getAdapter().getCount() != rowTops.length) {
			refreshFooterOffset();
		}
		View first = getChildAt(0);
		int position = getFirstVisiblePosition();
		if (first == null || position >= rowTops.length) {
			return 0;
		}
		return rowTops[position] - first.getTop();
	}
}
