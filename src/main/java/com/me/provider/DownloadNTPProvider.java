/*
 * Fetches NTP data from the URL given to setUrl, which must be set before getData or updateData.
 * _doGetData downloads the JSON, records code and desc, and builds an NTPModel from the data value
 * only when code equals NTP_SUCCESS. _doUpdateData just sends a GET.
 */
package com.me.provider;

import com.me.model.NTPModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNTPProvider extends BaseProvider {
	private static final int NTP_SUCCESS = 10;
	String url = "";

	/**
	 * Returns null for a failed download, a parse error or any other code, and BaseProvider then
	 * reports onNetworkError. When only the code differs, code and desc still hold the server's
	 * values for the caller.
	 */
	private NTPModel getData() {
		String jsonData = getStringJsonFromUrl(getUrl());
		if (jsonData != null) {
			JSONObject jObject;
			try {
				jObject = new JSONObject(jsonData);
				code = jObject.getInt("code");
				desc = jObject.getString("desc");

				if (code == NTP_SUCCESS) {
					NTPModel ntpModel = null;
					ntpModel = new NTPModel(jObject.getString("data"));
					return ntpModel;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String getUrl() {
		return url;
	}

	/**
	 * The response status is read and discarded; exceptions are printed, not passed on.
	 */
	private void updateData() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(getUrl());
		try {
			HttpResponse responseGet = client.execute(get);
			responseGet.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected NTPModel _doGetData() {
		return getData();
	}

	@Override
	protected void _doUpdateData() {
		updateData();
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
