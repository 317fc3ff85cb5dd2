/*
 * Shared holder of device identifiers that callers fill through setters, with Gson keys in
 * snake_case for serialization. getInstance creates the shared object on first call; the
 * constructor stays public, so separate instances can also exist. did has no SerializedName, so
 * Gson uses its field name as the key. Only otp, did2, did and advId have getters.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    /**
     * Lazily creates the shared instance; because the instance field is package-private and
     * static, classes in this package can also reset or replace it directly.
     */
    static public DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    @SerializedName("account")
    private String account;
    @SerializedName("adv_id")
    private String advId;
    @SerializedName("serial_no")
    private String serialNo;
    @SerializedName("did_current")
    private String didCurrent;
    @SerializedName("sim_id")
    private String simId;
    @SerializedName("android_id")
    private String androidId;
    @SerializedName("did1")
    private String did1;
    @SerializedName("did2")
    private String did2;
    @SerializedName("imei")
    private String imei;
    @SerializedName("mac_address")
    private String macAddress;
    @SerializedName("otp")
    private String otp;

    /**
     * Set only through setDid and read back by getDid; unlike the other fields it has no explicit
     * JSON key.
     */
    private String did;

    public void setDid(String did) {
        this.did = did;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAdvId(String advId) {
        this.advId = advId;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setDid1(String did1) {
        this.did1 = did1;
    }

    public void setDid2(String did2) {
        this.did2 = did2;
    }

    public void setDidCurrent(String didCurrent) {
        this.didCurrent = didCurrent;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }

    public String getDid2() {
        return did2;
    }

    public String getDid() {
        return did;
    }

    public String getAdvId() {
        return advId;
    }

    public DeviceInfo() {}

    /**
     * A null value makes the next getInstance build a fresh, empty DeviceInfo.
     */
    static DeviceInfo instance = null;
}
