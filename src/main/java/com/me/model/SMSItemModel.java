/*
 * Extends ItemModel with money, phone and content strings for an SMS entry. Each is read only when
 * its key exists; otherwise it stays null.
 */
package com.me.model;

import org.json.JSONException;

public class SMSItemModel extends ItemModel {
	protected String money;
	protected String phone;
	protected String content;

	public SMSItemModel(String data) throws JSONException {
		super(data);
		if (jObj.has("money"))
			money = jObj.getString("money");
		if (jObj.has("phone"))
			phone = jObj.getString("phone");
		if (jObj.has("content"))
			content = jObj.getString("content");

	}

	public String getContent() {
		return content;
	}

	public String getMoney() {
		return money;
	}

	public String getPhone() {
		return phone;
	}

}
