package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server clock from the NTP call. timestamps is in seconds, and stays 0 when the key is absent.
 */
public class ModelNTP {

    @SerializedName("timestamps")
    private long timestamps;

    public long getTimestamps() {
        return timestamps;
    }
}
