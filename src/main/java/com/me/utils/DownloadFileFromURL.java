package com.me.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] into the file params[1] of the external storage folder, then hands the
 * callback a Message whose what is 0 on success and 1 on failure.
 */
public class DownloadFileFromURL extends AsyncTask<String, Void, Boolean> {
	private Handler.Callback callback;

	public DownloadFileFromURL(Handler.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.connect();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), params[1]));
			byte[] data = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.close();
			input.close();
			connection.disconnect();
			return true;
		} catch (Exception e) {
			Log.debug("DownloadFileFromURL: " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		Message msg = Message.obtain();
		msg.what = success ? 0 : 1;
		callback.handleMessage(msg);
	}
}
