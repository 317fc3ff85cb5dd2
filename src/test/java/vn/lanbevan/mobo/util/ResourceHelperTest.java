package vn.lanbevan.mobo.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quameren.game.mobo.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

	@Test
	public void findsResourcesByNameAtTheIdsThatRGives() {
		Context context = RuntimeEnvironment.getApplication();
		ResourceHelper.setContext(context);
		int id = ResourceHelper.getStringId("video_skip");
		assertEquals("Skip", context.getString(id));
		assertEquals(R.layout.video, ResourceHelper.getLayoutId("video"));
		assertEquals(R.id.skipbutton, ResourceHelper.getIdId("skipbutton"));
		assertEquals(0, ResourceHelper.getStringId("no_such_string"));
	}
}
