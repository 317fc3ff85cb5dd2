/*
 * Gson binding for an account response carrying an access token, full name and mobo_id, which are
 * filled during deserialization and exposed only through getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class AccountData {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("mobo_id")
    private String moboId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getFullname() {
        return fullname;
    }

    public String getMoboId() {
        return moboId;
    }
}
