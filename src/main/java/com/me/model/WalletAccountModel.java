/*
 * Holds a wallet account's fullname and avatar strings. Both keys are required, and a missing one
 * makes the constructor throw JSONException.
 */
package com.me.model;

import org.json.JSONException;

public class WalletAccountModel extends BaseModel {
	private String fullname;
	private String avatar;
	
	public WalletAccountModel(String data) throws JSONException {
		super(data);
		
		fullname = jObj.getString("fullname");
		avatar = jObj.getString("avatar");
	}

	public String getAvatar() {
		return avatar;
	}

	public String getFullname() {
		return fullname;
	}

}
