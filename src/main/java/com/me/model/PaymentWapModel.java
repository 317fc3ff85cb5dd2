package com.me.model;

import org.json.JSONException;

/**
 * The wap method: a page opened in the dialog's WebView.
 */
public class PaymentWapModel extends PaymentItemModel {
	protected String link;

	public PaymentWapModel(String data) throws JSONException {
		super(data);
		link = jObj.getString("link");
	}

	public String getLink() {
		return link;
	}
}
