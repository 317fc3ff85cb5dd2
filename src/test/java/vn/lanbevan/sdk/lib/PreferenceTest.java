package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

	@Test
	public void savedValueIsReadBack() {
		Preference.getInstance(RuntimeEnvironment.getApplication()).save("mobo_sdk_phone_number", "0912345678");

		assertEquals("0912345678", Preference.getInstance().get("mobo_sdk_phone_number"));
	}

	@Test
	public void missingKeyIsNull() {
		Preference.getInstance(RuntimeEnvironment.getApplication()).save("mobo_sdk_user_id", "42");

		assertNull(Preference.getInstance().get("isFirstTimeInstall"));
	}
}
