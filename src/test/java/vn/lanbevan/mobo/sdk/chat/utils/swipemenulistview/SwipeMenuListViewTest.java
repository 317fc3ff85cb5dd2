package vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {
	private int[] clicked;

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void swipedRowsMenuItemReportsTheRowPosition() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeMenuListView list = new SwipeMenuListView(activity, null);
		list.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem delete = new SwipeMenuItem(activity);
				delete.setBackground(android.R.color.holo_red_dark);
				delete.setWidth(80);
				menu.addMenuItem(delete);
			}
		});
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				clicked = new int[] { position, index };
				return false;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();

		View row = list.getChildAt(1);
		float y = (row.getTop() + row.getBottom()) / 2f;
		float right = list.getWidth() - 10;
		touch(list, MotionEvent.ACTION_DOWN, right, y);
		touch(list, MotionEvent.ACTION_MOVE, right - 40, y);
		touch(list, MotionEvent.ACTION_MOVE, right - 120, y);
		touch(list, MotionEvent.ACTION_UP, right - 120, y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(-80f, row.getTranslationX(), 0f);

		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 40, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 40, y);
		assertArrayEquals(new int[] { 1, 0 }, clicked);
	}
}
