package vn.lanbevan.sdk.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TOTPUtilsTest {

	// RFC 6238 appendix B (HMAC-SHA1 seed), last six digits
	@Test
	public void codeForKnownKeyAndTime() {
		assertEquals("287082", TOTPUtils.getCode("12345678901234567890", 59L));
		assertEquals("081804", TOTPUtils.getCode("12345678901234567890", 1111111109L));
	}

	// RFC 2202 test case 2
	@Test
	public void tokenIsHexHmacSha1OfData() {
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				TOTPUtils.getToken("Jefe", "what do ya want for nothing?"));
	}
}
