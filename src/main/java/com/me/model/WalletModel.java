/*
 * Parses a wallet response into balance and last-update strings, plus three nested models built
 * from the exchange, account and more values.
 */
package com.me.model;

import org.json.JSONException;

public class WalletModel extends BaseModel {
	private String balance;
	private String last_update;

	public WalletExchangeModel exchangeModel;
	public WalletAccountModel accountModel;
	public WalletMoreModel moreModel;

	public WalletModel(String data) throws JSONException {
		super(data);

		balance = jObj.getString("balance");
		last_update = jObj.getString("last_update");

		// Each nested value is passed as text to its own model's constructor, so a JSONException
		// in any of them aborts the whole WalletModel.
		exchangeModel = new WalletExchangeModel(jObj.getString("exchange"));
		accountModel = new WalletAccountModel(jObj.getString("account"));
		moreModel = new WalletMoreModel(jObj.getString("more"));
	}

	public String getBalance() {
		return balance;
	}

	public String getLast_update() {
		return last_update;
	}

}
