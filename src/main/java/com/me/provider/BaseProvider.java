/*
 * Runs a subclass's fetch on a new thread and hands the outcome back through a Handler. getData
 * starts DownloadBGTask, which calls the _doGetData hook and posts onDataReceived for a non-null
 * model or onNetworkError otherwise. updateData runs _doUpdateData the same way, with an empty
 * callback. Subclasses fill code, desc and msg during the fetch, using getStringJsonFromUrl and
 * the JSON helpers.
 */
package com.me.provider;

import android.os.Handler;
import android.util.Log;

import com.me.model.BaseModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseProvider {

	/**
	 * The Handler is created with the provider, so it binds to the Looper of the constructing
	 * thread, and the posted callbacks run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The background thread writes this field and the posted callback reads it. A second getData
	 * before the first callback arrives replaces both this field and onReceived.
	 */
	BaseModel result = null;

	protected int code;
	protected String desc;
	protected String msg;
	protected DataReceivedHandler onReceived;

	/**
	 * This default hook returns null, so a subclass that does not override it always ends in
	 * onNetworkError.
	 */
	protected BaseModel _doGetData() {
		return null;
	}

	protected void _doUpdateData() {

	}

	public int getCode() {
		return code;
	}

	public void getData(DataReceivedHandler onReceived) {
		this.onReceived = onReceived;
		new Thread(new DownloadBGTask()).start();
	}

	public String getDesc() {
		return desc;
	}

	protected int getInt(JSONObject parentObject, String jsonKey) {
		int ret = 0;
		if (parentObject != null && jsonKey != null
				&& parentObject.has(jsonKey) && !parentObject.isNull(jsonKey)) {
			try {
				ret = parentObject.getInt(jsonKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Returns "" when the object or key is null, or the value is absent or JSON null. Returns null
	 * only when getString throws.
	 */
	protected String getString(JSONObject parentObject, String jsonKey) {
		String ret = "";
		if (parentObject != null && jsonKey != null
				&& parentObject.has(jsonKey) && !parentObject.isNull(jsonKey)) {
			try {
				ret = parentObject.getString(jsonKey);
			} catch (JSONException e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Sends a GET with 30-second connect and read timeouts and joins the body lines without their
	 * line breaks. Any status other than 200, or any exception, yields null.
	 */
	protected String getStringJsonFromUrl(String url) {
		String result = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			InputStream content;
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200) {
				content = response.getEntity().getContent();

				BufferedReader reader;
				try {
					reader = new BufferedReader(new InputStreamReader(content),
							8192);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					content.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e("Buffer Error", "Error converting result "
							+ e.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void updateData(DataReceivedHandler onReceived) {
		this.onReceived = onReceived;
		new Thread(new UpdateBGTask()).start();
	}

	class DownloadBGTask implements Runnable {
		public void run() {
			result = _doGetData();
			handler.post(new Runnable() {
				public void run() {
					if (onReceived != null && result != null) {
						onReceived.onDataReceived(result);
					} else if (onReceived != null)
						onReceived.onNetworkError();
				}
			});
		}
	}

	class UpdateBGTask implements Runnable {
		public void run() {
			_doUpdateData();
			handler.post(new Runnable() {
				public void run() {}
			});
		}
	}

	// data received listener
	public interface DataReceivedHandler {
		public void onDataReceived(BaseModel model);
		public void onNetworkError();
	}
}
