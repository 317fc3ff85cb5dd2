/*
 * Gson model of a device authorization reply, holding account identity, an access token, contact
 * fields and an active flag.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class ModelAuthorizeDevice {
    @SerializedName("mobo_id")
    private String moboId;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("fullname")
    private String fullName;
    @SerializedName("phone")
    private String phone;
    @SerializedName("is_active")
    private boolean active;
    @SerializedName("email")
    private String email;

    /**
     * Phone and email start empty, so getPhone can test the length even when the reply omits
     * either key.
     */
    public ModelAuthorizeDevice() {
        email = "";
        phone = "";
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Returns the phone when it is non-empty and otherwise the email. For example, an empty phone
     * with an email set gives the email, so callers always receive one contact string.
     */
    public String getPhone() {
        if (phone.length() > 0)
            return phone;
        else
            return email;
    }

    public String getMoboId() {
        return moboId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isActive() {
        return active;
    }

    public String toString() {
        return "ModelAuthorizeDevice " +
                "[moboId=" + moboId +
                ", acccessToken=" + accessToken +
                ", fullName=" + fullName +
                ", phone=" + phone +
                ", isActive=" + active +
                "]";
    }

}
