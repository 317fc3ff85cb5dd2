package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * One payment method of the list: its title, pay_type (banking, card, mopaysdk, wallet...),
 * subtitle ("mbanking" for the in-app bank card flow), its entries and, for banks, the prices.
 */
public class PaymentItemModel extends BaseModel {
	protected String pay_type;
	protected String subtitle;
	protected String logo;

	public int itemsLen;
	public ItemModel items[];
	public int pricesLen;
	public ItemModel prices[];

	public PaymentItemModel(String data) throws JSONException {
		super(data);
		title = jObj.getString("title");
		pay_type = jObj.getString("pay_type");
		subtitle = jObj.optString("subtitle", "");
		logo = jObj.optString("logo", "");

		JSONArray items_json = jObj.optJSONArray("items");
		itemsLen = items_json == null ? 0 : items_json.length();
		items = new ItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++)
			items[i] = new ItemModel(items_json.getString(i));

		JSONArray prices_json = jObj.optJSONArray("prices");
		pricesLen = prices_json == null ? 0 : prices_json.length();
		prices = new ItemModel[pricesLen];
		for (int i = 0; i < pricesLen; i++)
			prices[i] = new ItemModel(prices_json.getString(i));
	}

	/**
	 * The bundled logo named by "logo" (drawable sdk_payment_ico_&lt;logo&gt;), 0 when there is none.
	 */
	public int getImageLogoID() {
		return ResourceHelper.getDrawableId("sdk_payment_ico_" + logo);
	}

	public String getPayType() {
		return pay_type;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
