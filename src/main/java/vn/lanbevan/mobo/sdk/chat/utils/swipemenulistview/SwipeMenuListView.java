package vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.ListView;

/**
 * List whose rows slide to the left to uncover a menu made by the SwipeMenuCreator. One row is
 * open at a time: a row released past half its menu stays open, otherwise it slides back (with the
 * close interpolator), as it does when another row is touched. A tap on a menu button reports the
 * row's adapter position and the button's index; when the listener answers false the row closes.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private final int touchSlop;
	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private Interpolator closeInterpolator;

	/** The open (or opening) row, in list positions, and how far it has slid. */
	private int openPosition = -1;
	private SwipeMenu openMenu;
	private float offset;
	private ValueAnimator animator;

	private float downX, downY, startOffset;
	private int touchPosition;
	private int touchedItem = -1;
	private boolean swiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		menuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuItemClickListener = listener;
	}

	public void setCloseInterpolator(Interpolator interpolator) {
		closeInterpolator = interpolator;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			// A touch on an open menu belongs to the menu alone.
			touchedItem = menuItemAt(downX, downY);
			if (touchedItem != -1) {
				return true;
			}
			touchPosition = pointToPosition((int) downX, (int) downY);
			if (openPosition != -1 && touchPosition != openPosition) {
				slideTo(0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchedItem != -1) {
				return true;
			}
			float dx = ev.getX() - downX;
			if (!swiping && canSwipe(touchPosition) && Math.abs(dx) > touchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				if (animator != null) {
					animator.cancel();
				}
				if (touchPosition != openPosition) {
					openPosition = touchPosition;
					openMenu = new SwipeMenu();
					menuCreator.create(openMenu);
					offset = 0;
				}
				startOffset = offset;
				// The list stops treating the gesture as a press or a scroll.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				setOffset(startOffset - dx);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (touchedItem != -1) {
				int index = touchedItem;
				touchedItem = -1;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && menuItemAt(ev.getX(), ev.getY()) == index) {
					int position = openPosition - getHeaderViewsCount();
					if (menuItemClickListener == null
							|| !menuItemClickListener.onMenuItemClick(position, openMenu, index)) {
						slideTo(0);
					}
				}
				return true;
			}
			if (swiping) {
				swiping = false;
				slideTo(offset > openMenu.getWidth() / 2 ? openMenu.getWidth() : 0);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		applyOffset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View row = openRow();
		if (row == null || offset <= 0) {
			return;
		}
		// The menu sits right of the slid row, sliding in with it.
		int left = (int) (row.getRight() - offset);
		for (SwipeMenuItem item : openMenu.items) {
			if (item.background != null) {
				item.background.setBounds(left, row.getTop(), left + item.width, row.getBottom());
				item.background.draw(canvas);
			}
			Drawable icon = item.icon;
			if (icon != null) {
				int x = left + (item.width - icon.getIntrinsicWidth()) / 2;
				int y = (row.getTop() + row.getBottom() - icon.getIntrinsicHeight()) / 2;
				icon.setBounds(x, y, x + icon.getIntrinsicWidth(), y + icon.getIntrinsicHeight());
				icon.draw(canvas);
			}
			left += item.width;
		}
	}

	private boolean canSwipe(int position) {
		return menuCreator != null && position >= getHeaderViewsCount()
				&& position < getCount() - getFooterViewsCount();
	}

	private View openRow() {
		return openPosition == -1 ? null : getChildAt(openPosition - getFirstVisiblePosition());
	}

	/** The index of the open menu's button under the point, or -1. */
	private int menuItemAt(float x, float y) {
		View row = openRow();
		if (row == null || offset <= 0 || y < row.getTop() || y >= row.getBottom()) {
			return -1;
		}
		float left = row.getRight() - offset;
		for (int i = 0; i < openMenu.items.size(); i++) {
			float right = left + openMenu.items.get(i).width;
			if (x >= left && x < right) {
				return i;
			}
			left = right;
		}
		return -1;
	}

	private void setOffset(float value) {
		offset = Math.max(0, Math.min(value, openMenu.getWidth()));
		applyOffset();
	}

	/** Slides each shown row to where it belongs; recycled rows come back unslid. */
	private void applyOffset() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(first + i == openPosition ? -offset : 0);
		}
		invalidate();
	}

	private void slideTo(float target) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(offset, target);
		if (target == 0 && closeInterpolator != null) {
			animator.setInterpolator(closeInterpolator);
		}
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (offset == 0) {
					openPosition = -1;
				}
			}
		});
		animator.start();
	}
}
