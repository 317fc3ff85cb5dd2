/*
 * Parses a top-level JSON array of rate groups into RateModel objects, with itemsLen equal to
 * items.length.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class RateListModel extends BaseModel {
	public int itemsLen;
	public RateModel items[];
	public RateListModel(String data) throws JSONException {
		// The raw text is parsed as a JSONArray below; the base constructor receives null instead.
		super(null);

		JSONArray items_json = new JSONArray(data);
		itemsLen = items_json.length();
		items = new RateModel[itemsLen];
		for (int i = 0; i < itemsLen; i++)
			items[i] = new RateModel(items_json.getString(i));
	}

}
