/*
 * Holds the service URLs the SDK uses as one process-wide instance, with JSON names for Gson
 * parsing that double as preference keys. getInstance creates an empty instance on first use,
 * while setInstance swaps in a replacement, such as one parsed elsewhere. saveToPreferences and
 * loadFromPreferences persist and restore every field under those keys. The graph URL getter lets
 * a locally configured domain override the stored value.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppConfig;
import vn.lanbevan.mobo.util.PreferenceStore;

public class DomainConfig {

    /**
     * Only this field starts as an empty string; the other URLs stay null until they are set,
     * parsed or loaded.
     */
    @SerializedName("url_graph_mobo")
    private String graphMoboUrl = "";
    @SerializedName("url_service_mobo")
    private String serviceUrl;
    @SerializedName("url_log_sdk")
    private String logSdkUrl;
    @SerializedName("url_payment_service")
    private String paymentServiceUrl;
    @SerializedName("url_payment_mopay")
    private String paymentMopayUrl;
    @SerializedName("url_mobo_api")
    private String moboApiUrl;
    @SerializedName("url_mobo_media")
    private String moboMediaUrl;
    @SerializedName("url_mobo_ftp")
    private String moboFtpUrl;
    @SerializedName("url_mobo_sfs")
    private String moboSfsUrl;

    /**
     * The private constructor keeps callers on getInstance or setInstance, while Gson can still
     * build instances reflectively.
     */
    private DomainConfig() {

    }

    private static DomainConfig instance = null;

    /**
     * Replaces the shared instance outright, so code still holding the old reference keeps seeing
     * the old values.
     */
    public static void setInstance(DomainConfig instance) {
        DomainConfig.instance = instance;
    }

    public static DomainConfig getInstance() {
        if (instance == null) {
            instance = new DomainConfig();
        }
        return instance;
    }

    /**
     * Setters change the shared object in memory only; saveToPreferences must be called for the
     * change to persist.
     */
    public void setGraphMoboUrl(String graphMoboUrl) {
        this.graphMoboUrl = graphMoboUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setLogSdkUrl(String logSdkUrl) {
        this.logSdkUrl = logSdkUrl;
    }

    public void setPaymentServiceUrl(String paymentServiceUrl) {
        this.paymentServiceUrl = paymentServiceUrl;
    }

    public void setPaymentMopayUrl(String paymentMopayUrl) {
        this.paymentMopayUrl = paymentMopayUrl;
    }

    public void setMoboApiUrl(String moboApiUrl) {
        this.moboApiUrl = moboApiUrl;
    }

    public void setMoboMediaUrl(String moboMediaUrl) {
        this.moboMediaUrl = moboMediaUrl;
    }

    public void setMoboFtpUrl(String moboFtpUrl) {
        this.moboFtpUrl = moboFtpUrl;
    }

    public void setMoboSfsUrl(String moboSfsUrl) {
        this.moboSfsUrl = moboSfsUrl;
    }

    // A locally configured graph URL takes precedence over the stored one.
    public String getGraphMoboUrl() {
        // The override is read on every call, so a change in AppConfig takes effect without
        // reloading this object.
        AppConfig config = AppConfig.getInstance(MoboSDK.getInstance().getActivity());
        String customUrl = config.getGraphDomain();

        // Null and empty both count as no override; for example, an empty graph domain returns the
        // stored graphMoboUrl.
        if (customUrl == null || "".equals(customUrl)) {
            return this.graphMoboUrl;
        } else {
            return customUrl;
        }
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getLogSdkUrl() {
        return logSdkUrl;
    }

    public String getPaymentServiceUrl() {
        return paymentServiceUrl;
    }

    public String getPaymentMopayUrl() {
        return paymentMopayUrl;
    }

    public String getMoboApiUrl() {
        return moboApiUrl;
    }

    public String getMoboMediaUrl() {
        return moboMediaUrl;
    }

    public String getMoboSfsUrl() {
        return moboSfsUrl;
    }

    /**
     * Writes each field under the same key as its JSON name, so loadFromPreferences reads back
     * exactly this set.
     */
    public void saveToPreferences() {
        PreferenceStore.writeString("url_graph_mobo", this.graphMoboUrl);
        PreferenceStore.writeString("url_service_mobo", this.serviceUrl);
        PreferenceStore.writeString("url_log_sdk", this.logSdkUrl);
        PreferenceStore.writeString("url_payment_service", this.paymentServiceUrl);
        PreferenceStore.writeString("url_payment_mopay", this.paymentMopayUrl);
        PreferenceStore.writeString("url_mobo_api", this.moboApiUrl);
        PreferenceStore.writeString("url_mobo_media", this.moboMediaUrl);
        PreferenceStore.writeString("url_mobo_ftp", this.moboFtpUrl);
        PreferenceStore.writeString("url_mobo_sfs", this.moboSfsUrl);
    }

    /**
     * Fields are overwritten in declaration order. If a read throws ClassCastException, the
     * sequence stops there: fields read before it hold the stored values, later ones keep their
     * current values, and only an error is logged.
     */
    public void loadFromPreferences() {
        try {
            this.graphMoboUrl = PreferenceStore.getString("url_graph_mobo");
            this.serviceUrl = PreferenceStore.getString("url_service_mobo");
            this.logSdkUrl = PreferenceStore.getString("url_log_sdk");
            this.paymentServiceUrl = PreferenceStore.getString("url_payment_service");
            this.paymentMopayUrl = PreferenceStore.getString("url_payment_mopay");
            this.moboApiUrl = PreferenceStore.getString("url_mobo_api");
            this.moboMediaUrl = PreferenceStore.getString("url_mobo_media");
            this.moboFtpUrl = PreferenceStore.getString("url_mobo_ftp");
            this.moboSfsUrl = PreferenceStore.getString("url_mobo_sfs");
        } catch (ClassCastException e) {
            SdkLogger.getInstance().error("ModelDomain", "loadPreference fail!");
        }
    }

    @Override
    public String toString() {
        return "ModelDomain{" +
                "urlGraphMobo='" + graphMoboUrl + '\'' +
                ", urlServiceMobo='" + serviceUrl + '\'' +
                ", urlLogSDK='" + logSdkUrl + '\'' +
                ", urlPaymentService='" + paymentServiceUrl + '\'' +
                ", urlPaymentMopay='" + paymentMopayUrl + '\'' +
                ", urlMoboApi='" + moboApiUrl + '\'' +
                ", urlMoboMedia='" + moboMediaUrl + '\'' +
                ", urlMoboFTP='" + moboFtpUrl + '\'' +
                ", urlMoboSFS='" + moboSfsUrl + '\'' +
                '}';
    }

}
