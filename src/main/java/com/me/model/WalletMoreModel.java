/*
 * Holds three required strings from the wallet's "more" section: website, store and package_name.
 * Any absent key makes construction throw JSONException.
 */
package com.me.model;

import org.json.JSONException;

public class WalletMoreModel extends BaseModel {

	private String website;
	private String store;
	private String package_name;

	public WalletMoreModel(String data) throws JSONException {
		super(data);
		website = jObj.getString("website");
		store = jObj.getString("store");
		package_name = jObj.getString("package_name");

	}

	public String getPackage_name() {
		return package_name;
	}

	public String getStore() {
		return store;
	}

	public String getWebsite() {
		return website;
	}

}
