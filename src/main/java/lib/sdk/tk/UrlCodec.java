package lib.sdk.tk;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Wrappers over the single-argument URLEncoder.encode and URLDecoder.decode; a null argument is
 * returned as null without conversion.
 */
public class UrlCodec {
	/**
	 * return urlEncoder String
	 */
	public static String encode(String text) {
		if (text != null) {
			return URLEncoder.encode(text);
		} else
			return text;
	}

	/**
	 * return urlDecoder String
	 */
	public static String decode(String text) {
		if (text != null) {
			return URLDecoder.decode(text);
		} else
			return text;
	}
}
