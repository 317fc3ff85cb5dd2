package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SMS method: its packages carry money, phone and content, so items holds SMSItemModel.
 */
public class PaymentSMSModel extends PaymentItemModel {
	public SMSItemModel items[];

	public PaymentSMSModel(String data) throws JSONException {
		super(data);
		JSONArray items_json = jObj.optJSONArray("items");
		items = new SMSItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++)
			items[i] = new SMSItemModel(items_json.getString(i));
	}
}
