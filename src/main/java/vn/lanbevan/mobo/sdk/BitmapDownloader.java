/*
 * Fetches an image with an HTTP GET and decodes the whole response body into a Bitmap. It returns
 * null when the URL is null or empty, when it lacks an "http" prefix, or when any step throws.
 */
package vn.lanbevan.mobo.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloader {

	public static Bitmap downloadBitmap(String url) {

		// Both http and https pass this prefix test, since both begin with "http".
		if (url == null || "".equals(url) || !url.startsWith("http")) {
			return null;
		} else {
			Bitmap bmp = null;
			String urlAddress = url;
			HttpURLConnection conn = null;
			InputStream is = null;
			DataInputStream dis = null;
			try {
				URL myfileurl = new URL(urlAddress);
				conn = (HttpURLConnection) myfileurl.openConnection();
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				conn.connect();
				is = conn.getInputStream();
				dis = new DataInputStream(is);
				// read the whole body; available() only reports what is buffered so far
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int read;
				while ((read = dis.read(chunk)) != -1) {
					buffer.write(chunk, 0, read);
				}
				byte[] datas = buffer.toByteArray();
				// decodeByteArray yields null for bytes it cannot decode, so the caller gets null
				// then too.
				bmp = BitmapFactory.decodeByteArray(datas, 0, datas.length);
			} catch (Exception ex) {
				if (conn != null)
					conn.disconnect();
				bmp = null;
				return null;
			}
			return bmp;
		}
	}

}
