/*
 * Gson model of the reply to a Facebook-based authorization, holding the account ID, token, name,
 * phone, active flag and level, read through getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAuthorizeFacebook {

	@SerializedName("mobo_id")
	private String moboId;
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("fullname")
	private String fullname;
	@SerializedName("phone")
	private String phone;
	@SerializedName("is_active")
	private boolean active;
	@SerializedName("level")
	private String level;
    @SerializedName("remind")
    private boolean remind;

    /**
     * remind defaults to true when this constructor builds the object and the reply omits the key;
     * no getter exposes it in this class.
     */
    public ModelAuthorizeFacebook() {
        remind = true;
    }

    public String getAccessToken() {
		return this.accessToken;
	}

	public String getFullname() {
		return this.fullname;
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

	public String getLevel() {
		return this.level;
	}

	public String toString() {
		return "ModelAuthorizeFacebook [moboId=" + moboId + ", accessToken="
				+ accessToken + ", fullname=" + fullname + ", phone=" + phone
				+ ", isActive=" + active + ", accessToken=" + level + "]";
	}
}
