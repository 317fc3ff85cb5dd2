package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Google in-app method: each package has its price (money), the SKU (code) and the
 * transaction id, so items holds SMSItemModel, the item type that has money.
 */
public class PaymentINAPPModel extends PaymentItemModel {
	public SMSItemModel items[];

	public PaymentINAPPModel(String data) throws JSONException {
		super(data);
		JSONArray items_json = jObj.optJSONArray("items");
		items = new SMSItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++)
			items[i] = new SMSItemModel(items_json.getString(i));
	}
}
