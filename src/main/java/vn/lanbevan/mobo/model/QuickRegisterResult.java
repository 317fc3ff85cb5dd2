/*
 * Gson model of a quick registration result holding fullname, phone, mobo_id and access_token, all
 * read-only after deserialization. The explicit no-argument constructor gives Gson a constructor
 * to call, and toString prints all four values.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class QuickRegisterResult {

	@SerializedName("fullname")
	private String fullname;
	@SerializedName("phone")
	private String phone;
	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;

	public QuickRegisterResult() {
		
	}

	public String getFullname() {
		return fullname;
	}

	public String getPhone() {
		return phone;
	}

	public String getMoboId() {
		return moboId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public String toString() {
		return "ModelRegisterQuickly [moboId=" + moboId + ", acccessToken="
				+ accessToken + ", fullname=" + fullname + ", phone=" + phone
				+ "]";
	}

}
