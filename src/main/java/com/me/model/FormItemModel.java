package com.me.model;

import org.json.JSONException;

/**
 * One field of a promotion's form; nothing reads a field of it yet (the sale screen is a TODO).
 */
public class FormItemModel extends BaseModel {

	public FormItemModel(String data) throws JSONException {
		super(data);
	}
}
