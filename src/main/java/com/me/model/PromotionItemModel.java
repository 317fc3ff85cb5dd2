/*
 * Builds a promotion record from JSON text: the text goes to the BaseModel constructor, then ten
 * strings are read from the inherited jObj and the "form" entry becomes an array of FormItemModel
 * objects. The getters hand back only the stored strings.
 */
package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

public class PromotionItemModel extends BaseModel {
	protected String icon;
	protected String message;
	protected String sub_message;
	protected String sub_title;
	protected String app_name;
	protected String start_date;
	protected String end_date;
	protected String full_name;
	protected String service_id;
	protected String submit_text;

	public int formsLen;
	public FormItemModel forms[];

	/**
	 * Each key is read with getString, which throws JSONException when the key is absent, so any
	 * missing field aborts construction.
	 */
	public PromotionItemModel(String data) throws JSONException {
		super(data);
		icon = jObj.getString("icon");
		message = jObj.getString("message");
		sub_message = jObj.getString("sub_message");
		sub_title = jObj.getString("sub_title");
		app_name = jObj.getString("app_name");
		start_date = jObj.getString("start_date");
		end_date = jObj.getString("end_date");
		full_name = jObj.getString("full_name");
		service_id = jObj.getString("service_id");
		submit_text = jObj.getString("submit_text");

		// The form value's text is parsed again as an array, and each element's text builds one
		// FormItemModel. An empty array gives formsLen 0.
		JSONArray forms_json = new JSONArray(jObj.getString("form"));
		formsLen = forms_json.length();
		forms = new FormItemModel[formsLen];
		for (int i = 0; i < formsLen; i++)
			forms[i] = new FormItemModel(forms_json.getString(i));
	}

	public String getAppName() {
		return app_name;
	}

	public String getEndDate() {
		return end_date;
	}

	public String getFullName() {
		return full_name;
	}

	public String getIcon() {
		return icon;
	}

	public String getMessage() {
		return message;
	}

	public String getServiceID() {
		return service_id;
	}

	public String getStartDate() {
		return start_date;
	}

	public String getSubMessage() {
		return sub_message;
	}

	public String getSubTitle() {
		return sub_title;
	}

	public String getSubmitText() {
		return submit_text;
	}
}
