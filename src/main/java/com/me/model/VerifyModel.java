/*
 * Gives loose key lookups on a verification response. The lookups never throw: on a JSONException
 * the trace is printed and a default comes back, 0 for numbers and "" for text.
 */
package com.me.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyModel extends BaseModel {

	public VerifyModel(String data) throws JSONException {
		super(data);

	}

	public int getInt(String key) {
		int i = 0;
		try {
			i = jObj.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return i;
	}

	public String getString(String key) {
		String value = "";
		try {
			value = jObj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * The text under "data" is parsed again as an object on every call. A missing data entry or
	 * key gives "".
	 */
	public String getStringOnData(String key) {
		String value = "";
		try {
			JSONObject object = new JSONObject(jObj.getString("data"));
			value = object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
}
