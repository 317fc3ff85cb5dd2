/*
 * Gson model of a password-reset reply carrying the mobo ID, access token and full name through
 * getters; toString prints them under their JSON key names.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelForgetPass {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullname;

	public String getFullname() {
		return this.fullname;
	}

	public String getMoboId() {
		return this.moboId;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String toString() {
		return "ModelForgetPass [mobo_id=" + moboId + ", access_token="
				+ accessToken + ", fullname=" + fullname + "]";
	}
}
