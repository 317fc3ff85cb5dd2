package vn.lanbevan.sdk.lib;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1 over 30-second steps, 6 digits) and request
 * tokens (hex HMAC-SHA1 of the signed text), both under the secret key as UTF-8 bytes.
 */
public class TOTPUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String getCode(String key, long unixSeconds) {
		byte[] hash = hmacSha1(key, ByteBuffer.allocate(8).putLong(unixSeconds / 30).array());
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%06d", binary % 1000000);
	}

	public static String getToken(String key, String data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : hmacSha1(key, data.getBytes(UTF8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] hmacSha1(String key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// HMAC pads the key with zero bytes, so an empty key is the same as a single zero byte
			byte[] keyBytes = key.isEmpty() ? new byte[1] : key.getBytes(UTF8);
			mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
