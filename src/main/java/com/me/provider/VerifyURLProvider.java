/*
 * Downloads a verification response from the URL given to setUrl on BaseProvider's background
 * thread and wraps the whole body in a VerifyModel. No code check runs, so every body VerifyModel
 * accepts reaches onDataReceived.
 */
package com.me.provider;

import com.me.model.BaseModel;
import com.me.model.VerifyModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class VerifyURLProvider extends BaseProvider {
	String url = "";

	/**
	 * code, desc and msg are never set here. A failed download or a body VerifyModel rejects gives
	 * null, which becomes onNetworkError.
	 */
	private BaseModel getData() {
		String jsonData = getStringJsonFromUrl(getUrl());
		if (jsonData != null) {
			try {
				return new VerifyModel(jsonData);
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
	 * Sends a GET and ignores the status; exceptions are printed only.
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
	protected BaseModel _doGetData() {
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
