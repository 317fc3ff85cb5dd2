package com.me.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The payment_list reply: title, description, hotline and rate texts, the warnings shown before
 * and after a payment, and the methods, each built as the model of its pay_type.
 */
public class PaymentModel extends BaseModel {
	protected String description;
	protected String hotline;
	protected String rate;
	protected WarningBaseModel warningModel;

	public int len;
	public PaymentItemModel items[];
	public PromotionItemModel promotionModel;

	public PaymentModel(String data) throws JSONException {
		super(data);
		title = jObj.getString("title");
		description = jObj.getString("description");
		hotline = jObj.getString("hotline");
		rate = jObj.getString("rate");
		warningModel = new WarningBaseModel(jObj.has("warning") ? jObj.getString("warning") : null);
		if (jObj.has("promotion"))
			promotionModel = new PromotionItemModel(jObj.getString("promotion"));

		JSONArray items_json = jObj.getJSONArray("items");
		len = items_json.length();
		items = new PaymentItemModel[len];
		for (int i = 0; i < len; i++) {
			String item = items_json.getString(i);
			String pay_type = items_json.getJSONObject(i).getString("pay_type");
			if ("sms".equals(pay_type))
				items[i] = new PaymentSMSModel(item);
			else if ("inapp_google".equals(pay_type))
				items[i] = new PaymentINAPPModel(item);
			else if ("wap".equals(pay_type))
				items[i] = new PaymentWapModel(item);
			else
				items[i] = new PaymentItemModel(item);
		}
	}

	public String getDescription() {
		return description;
	}

	public String getHotline() {
		return hotline;
	}

	public String getRate() {
		return rate;
	}

	public String getWarning_message_after() {
		return warningModel.getWarning_message_after();
	}

	public String getWarning_message_before() {
		return warningModel.getWarning_message_before();
	}

	/**
	 * Whether the list offers the Mopay sub-list, whose methods are then loaded from the Mopay server.
	 */
	public boolean hasMopay() {
		for (int i = 0; i < len; i++) {
			if ("mopaysdk".equals(items[i].getPayType()))
				return true;
		}
		return false;
	}
}
