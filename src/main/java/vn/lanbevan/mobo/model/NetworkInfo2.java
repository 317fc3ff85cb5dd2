/*
 * Shared holder for network details: locale, carrier name and ID, location and IP. It is filled
 * through setters, and its annotations give the JSON names the fields take with Gson.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class NetworkInfo2 {
    @SerializedName("locate")
    private String locate;

    @SerializedName("telco")
    private String telco;

    @SerializedName("location")
    private String location;

    @SerializedName("telco_id")
    private String telcoId;

    @SerializedName("ip")
    private String ip;

    /**
     * Package-visible and created lazily by getInstance, so every setter call changes the one
     * shared instance.
     */
    static NetworkInfo2 instance = null;

    public static NetworkInfo2 getInstance() {
        if (instance == null)
            instance = new NetworkInfo2();
        return instance;
    }

    public void setLocate(String locate) {
        this.locate = locate;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTelco(String telco) {
        this.telco = telco;
    }

    public void setTelcoId(String telcoId) {
        this.telcoId = telcoId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
