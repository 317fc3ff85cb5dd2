/*
 * Holds the wallet exchange rate and its unit as strings. Both are required keys of the JSON text.
 */
package com.me.model;

import org.json.JSONException;

public class WalletExchangeModel extends BaseModel {
	private String rate;
	private String unit;
	
	public WalletExchangeModel(String data) throws JSONException {
		super(data);
		
		rate = jObj.getString("rate");
		unit = jObj.getString("unit");
	}

	public String getRate() {
		return rate;
	}

	public String getUnit() {
		return unit;
	}
	
	

}
