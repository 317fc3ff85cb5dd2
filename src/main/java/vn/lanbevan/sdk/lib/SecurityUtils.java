package vn.lanbevan.sdk.lib;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * RC4 of the chat protocol and its HTTP API (the cipher travels as Base64 of the RC4 bytes of the
 * UTF-8 text), MD5, and the device id that the info reply sends.
 */
public class SecurityUtils {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encryptRC4(String key, String plain) {
		return Base64.encodeToString(rc4(key.getBytes(UTF8), plain.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String decryptRC4(String key, String cipher) {
		return new String(rc4(key.getBytes(UTF8), Base64.decode(cipher, Base64.DEFAULT)), UTF8);
	}

	/**
	 * The device id comes RC4-encrypted under the secret id followed by the OTP that the request
	 * carried (none: the secret id alone). Returns null when it cannot be read.
	 */
	public static String decryptDeviceId(String encrypted, String otp, String secretId) {
		try {
			return decryptRC4(secretId + (otp == null ? "" : otp), encrypted);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Hands its value on as given: the values passed here stay hidden, and no decoder is written
	 * for them.
	 */
	public static String decrypt(String value) {
		return value;
	}

	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(text.getBytes(UTF8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	private static byte[] rc4(byte[] key, byte[] input) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] output = new byte[input.length];
		for (int n = 0, i = 0, j = 0; n < input.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			output[n] = (byte) (input[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return output;
	}
}
