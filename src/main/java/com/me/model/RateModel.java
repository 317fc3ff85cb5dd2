/*
 * Parses a rate group: title and identify are required strings, and the items value's text is
 * parsed again as an array whose elements each become a RateItemModel.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class RateModel extends BaseModel {
	private String identify;

	public int itemsLen;
	public RateItemModel items[];

	public RateModel(String data) throws JSONException {
		super(data);
		// title is not declared in this class, so it is an inherited field.
		title = jObj.getString("title");
		identify = jObj.getString("identify");

		JSONArray items_json = new JSONArray(jObj.getString("items"));
		itemsLen = items_json.length();
		items = new RateItemModel[itemsLen];
		for (int i = 0; i < itemsLen; i++)
			items[i] = new RateItemModel(items_json.getString(i));
	}

	public String getIdentify() {
		return identify;
	}
}
