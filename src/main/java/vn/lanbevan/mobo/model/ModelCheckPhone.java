/*
 * Gson model of a phone check reply holding a mobo ID and a full name; only the name can be
 * replaced through its setter after parsing.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelCheckPhone {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("fullname")
	private String fullname;

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getFullname() {
		return this.fullname;
	}

	public String getMoboId() {
		return this.moboId;
	}

	public String toString() {
		return "ModelChekPhone [moboId=" + moboId + ", fullname=" + fullname
				+ "]";
	}
}
