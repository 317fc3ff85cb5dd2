/*
 * Fetches a payment list from the URL given to setUrl on BaseProvider's background thread. The
 * response's code, desc and message go into the inherited fields, and a PaymentModel is built from
 * the data value when code is PAYMENT_LIST_SUCCESS or REQUEST_SUCCESS. getStringOnData then reads
 * single keys from the saved data text.
 */
package com.me.provider;

import com.me.model.PaymentModel;
import com.me.utils.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPaymentListProvider extends BaseProvider {
	private static final int PAYMENT_LIST_SUCCESS = 100000;
	private static final int REQUEST_SUCCESS = 110;
	String url = "";
	String jsonData = "";

	private PaymentModel getData() {
		// This local shadows the jsonData field; the field is set only from the parsed data value.
		String jsonData = getStringJsonFromUrl(getUrl());
		Log.debug("json="+jsonData);
		if (jsonData != null) {
			JSONObject jObject;
			try {
				jObject = new JSONObject(jsonData);

				code = jObject.getInt("code");
				desc = jObject.getString("desc");
				msg = jObject.getString("message");

				 // The data text is saved before the code check, so it is kept even for codes that
				 // give no model. A missing data key throws first and leaves the previous value.
				 this.jsonData = jObject.getString("data");
				 
				 if (code == PAYMENT_LIST_SUCCESS || code == REQUEST_SUCCESS) {
					PaymentModel paymentModel = null;
					paymentModel = new PaymentModel(jObject.getString("data"));
					return paymentModel;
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
	protected PaymentModel _doGetData() {
		return getData();
	}

	@Override
	protected void _doUpdateData() {
		updateData();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Parses the saved data text on every call and returns "" when it does not parse or lacks key.
	 * The JSONException is printed instead of thrown.
	 */
	public String getStringOnData(String key) {
		String value = "";
		try {
			JSONObject object = new JSONObject(jsonData);
			value = object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
}
