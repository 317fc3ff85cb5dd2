/*
 * Gson model of a trial account reply: the mobo ID, a temporary value, an active flag, phone and
 * email, exposed through read-only getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAccountTrial {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("temporary")
	private String temporary;
	/**
	 * This is a primitive boolean, so it stays false when the reply has no is_active key.
	 */
	@SerializedName("is_active")
	private boolean active;
	@SerializedName("phone")
	private String phone;
	@SerializedName("email")
	private String email;

	public String getEmail() {
		return this.email;
	}

	public String getPhone() {
		return this.phone;
	}

	public boolean isActive() {
		return this.active;
	}

	public String getMoboId() {
		return this.moboId;
	}

	public String getTemporary() {
		return this.temporary;
	}

	public String toString() {
		return "ModelAccountTrial [moboId=" + moboId + ", temporary="
				+ temporary + ", isActive=" + active + ", mPhone=" + phone
				+ "]";
	}
}
