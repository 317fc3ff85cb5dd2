package com.me.model;

import org.json.JSONException;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * One entry of a payment method (a card, a bank, a price, an SMS package...). Every key is
 * optional and reads as "" when absent, so ItemModel(null) gives an empty entry for the setters.
 */
public class ItemModel extends BaseModel {
	protected String message = "";
	protected String description = "";
	protected String confirm = "";
	protected String icon = "";
	protected String type = "";
	protected String code = "";
	protected String card = "";
	protected String keyboard_state = "";
	protected String input = "";
	protected String transaction_id = "";
	protected String logo = "";

	public ItemModel(String data) throws JSONException {
		super(data);
		if (jObj != null) {
			message = jObj.optString("message", "");
			description = jObj.optString("description", "");
			confirm = jObj.optString("confirm", "");
			icon = jObj.optString("icon", "");
			type = jObj.optString("type", "");
			code = jObj.optString("code", "");
			card = jObj.optString("card", "");
			keyboard_state = jObj.optString("keyboard_state", "");
			input = jObj.optString("input", "");
			transaction_id = jObj.optString("transaction_id", "");
			logo = jObj.optString("logo", "");
		}
	}

	public String getCard() {
		return card;
	}

	public String getCode() {
		return code;
	}

	public String getConfirm() {
		return confirm;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * The bundled logo named by "logo" (drawable sdk_payment_ico_&lt;logo&gt;), 0 when there is none.
	 */
	public int getImageLogoID() {
		return ResourceHelper.getDrawableId("sdk_payment_ico_" + logo);
	}

	public String getInput() {
		return input;
	}

	public String getKeyboardState() {
		return keyboard_state;
	}

	public String getMessage() {
		return message;
	}

	public String getTransactionID() {
		return transaction_id;
	}

	public String getType() {
		return type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
