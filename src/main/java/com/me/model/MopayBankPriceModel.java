package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The get_banking_price reply: a top-level JSON array of prices, each an amount (identify) and its
 * label (message).
 */
public class MopayBankPriceModel extends BaseModel {
	public int itemsLen;
	public RateItemModel items[];

	public MopayBankPriceModel(String data) throws JSONException {
		super(null);

		JSONArray items_json = new JSONArray(data);
		itemsLen = items_json.length();
		items = new RateItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++)
			items[i] = new RateItemModel(items_json.getString(i));
	}
}
