/*
 * Gson model of an authorization reply carrying the mobo ID, access token and full name, read
 * through getters; toString prints all three, the token included.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAuthorize {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullName;

	public String getFullName() {
		return this.fullName;
	}

	public String getMoboId() {
		return this.moboId;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String toString() {
		return "ModelAuthorize [moboId=" + moboId + ", acccessToken=" + accessToken + ", fullName=" + fullName + "]";
	}
}
