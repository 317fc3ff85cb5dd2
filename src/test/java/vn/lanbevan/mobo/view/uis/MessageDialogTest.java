package vn.lanbevan.mobo.view.uis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.lanbevan.mobo.util.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
	private Activity activity;
	private int[] result;
	private final MessageDialog.DialogListener listener = new MessageDialog.DialogListener() {
		@Override
		public void onDialogResult(MessageDialog dialog, int tag, int button) {
			result = new int[] { tag, button };
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceHelper.setContext(activity);
	}

	private void press(MessageDialog dialog, String buttonId) {
		dialog.show();
		ShadowLooper.idleMainLooper();
		dialog.findViewById(ResourceHelper.getIdId(buttonId)).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void reportsTheLeftButtonAsZeroWithItsTagAndCloses() {
		MessageDialog dialog = new MessageDialog(activity, "Title", "Message", "Cancel", "OK", listener);
		dialog.tag = 2;
		press(dialog, "btn_no");
		assertArrayEquals(new int[] { 2, 0 }, result);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void reportsTheOnlyButtonAsTheRightOne() {
		MessageDialog dialog = new MessageDialog(activity, "Title", "Message", "OK", listener);
		dialog.tag = -1;
		press(dialog, "btn_yes");
		assertArrayEquals(new int[] { -1, 1 }, result);
	}

	@Test
	public void selfActivationDialogOpensTheSmsComposerOnce() {
		MessageDialog.pendingContent = "ACTIVE 123";
		MessageDialog.pendingPhone = "8100";
		MessageDialog dialog = new MessageDialog(activity, "Title", "Message", "Send", listener);
		MessageDialog later = new MessageDialog(activity, "Title", "Message", "OK", listener);
		press(dialog, "btn_yes");

		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("smsto:8100", sms.getDataString());
		assertEquals("ACTIVE 123", sms.getStringExtra("sms_body"));
		press(later, "btn_yes");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
