/*
 * Reads the optional "before" and "after" warning texts from JSON object text. The class does not
 * extend BaseModel.
 */
package com.me.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WarningBaseModel {

	/**
	 * These start as "", so the getters return empty text, not null, when data is null or a key is
	 * absent; jObj stays null when data is null.
	 */
	private String warning_message_before = "";
	private String warning_message_after = "";

	protected JSONObject jObj;

	public WarningBaseModel(String data) throws JSONException {
		if (data != null) {
			jObj = new JSONObject(data);
			if (jObj.has("before"))
				warning_message_before = jObj.getString("before");
			if (jObj.has("after"))
				warning_message_after = jObj.getString("after");
		}
	}

	public String getWarning_message_after() {
		return warning_message_after;
	}

	public String getWarning_message_before() {
		return warning_message_before;
	}

}
