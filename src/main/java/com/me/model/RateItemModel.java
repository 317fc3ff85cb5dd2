/*
 * Wraps one rate entry whose identify, message and description keys are each optional. An absent
 * key leaves its field null, so callers of the getters must handle null.
 */
package com.me.model;

import org.json.JSONException;

public class RateItemModel extends BaseModel {
	protected String identify;
	protected String message;
	protected String description;
	
	public RateItemModel(String data) throws JSONException {
		super(data);

		if (jObj.has("identify"))
			identify = jObj.getString("identify");
		if (jObj.has("message"))
			message = jObj.getString("message");
		if (jObj.has("description"))
			description = jObj.getString("description");
	}

	public String getDescription() {
		return description;
	}

	public String getIdentify() {
		return identify;
	}

	public String getMessage() {
		return message;
	}
}
