package com.me.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the payment models: holds the parsed JSON object of one reply part. A null data leaves
 * jObj null, for models that parse their data themselves (RateListModel) or are filled by setters.
 */
public class BaseModel {
	protected JSONObject jObj;
	protected String title;

	public BaseModel(String data) throws JSONException {
		if (data != null)
			jObj = new JSONObject(data);
	}

	public String getTitle() {
		return title;
	}
}
