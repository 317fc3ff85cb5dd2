package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

	// RC4 test vector: key "Key", plain text "Plaintext" -> BB F3 16 E8 D9 40 AF 0A D3
	@Test
	public void rc4KnownVector() {
		assertEquals("u/MW6NlArwrT", SecurityUtils.encryptRC4("Key", "Plaintext"));
		assertEquals("Plaintext", SecurityUtils.decryptRC4("Key", "u/MW6NlArwrT"));
	}

	@Test
	public void rc4RoundTrip() {
		String plain = "{\"user_id\":\"10023\",\"msg\":\"Xin chào các bạn\"}";
		String cipher = SecurityUtils.encryptRC4("session-key-01", plain);

		assertEquals(plain, SecurityUtils.decryptRC4("session-key-01", cipher));
	}

	@Test
	public void deviceIdDecryptsUnderSecretAndOtp() {
		String encrypted = SecurityUtils.encryptRC4("secret-id" + "482913", "device-7788");

		assertEquals("device-7788", SecurityUtils.decryptDeviceId(encrypted, "482913", "secret-id"));
		assertEquals("device-7788", SecurityUtils.decryptDeviceId(
				SecurityUtils.encryptRC4("secret-id", "device-7788"), null, "secret-id"));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.getMD5("abc"));
	}
}
