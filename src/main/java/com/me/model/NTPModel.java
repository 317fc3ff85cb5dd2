package com.me.model;

import org.json.JSONException;

/**
 * The "data" part of an NTP reply; nothing reads a field of it.
 */
public class NTPModel extends BaseModel {

	public NTPModel(String data) throws JSONException {
		super(data);
	}
}
