package vn.lanbevan.mobo.sdk.chat.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.lanbevan.mobo.util.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private int loads;

	private static void touch(XListView list, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void pullingUpAtTheEndLoadsMoreOnceUntilStopped() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceHelper.setContext(activity);
		XListView list = new XListView(activity, null);
		list.setXListViewListener(new XListView.OnListListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
		list.setPullLoadEnable(true);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();

		for (int pull = 0; pull < 2; pull++) {
			touch(list, MotionEvent.ACTION_DOWN, 300);
			touch(list, MotionEvent.ACTION_MOVE, 200);
			touch(list, MotionEvent.ACTION_MOVE, 100);
			touch(list, MotionEvent.ACTION_UP, 100);
		}
		assertEquals(1, loads);

		list.stopLoadMore();
		touch(list, MotionEvent.ACTION_DOWN, 300);
		touch(list, MotionEvent.ACTION_MOVE, 100);
		touch(list, MotionEvent.ACTION_UP, 100);
		assertEquals(2, loads);
	}
}
