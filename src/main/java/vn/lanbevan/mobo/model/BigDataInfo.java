/*
 * Gathers device data into string fields and exports it as a Bundle: the build ID, OS release,
 * screen size, and longitude and latitude from PhoneInformation. Fields start as empty strings, so
 * calling toBundle before collect yields empty values rather than nulls. The Gson names and the
 * Bundle keys are the same strings, so both forms carry identical keys.
 */
package vn.lanbevan.mobo.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.PhoneInformation;

public class BigDataInfo {

    @SerializedName("bd_version_id")
    private String versionId = "";
    @SerializedName("bd_version_os")
    private String versionOs = "";
    @SerializedName("bd_screen_size")
    private String screenSize = "";
    @SerializedName("bd_longtitude")
    private String longitude = "";
    @SerializedName("bd_latitude")
    private String latitude = "";

    public BigDataInfo() {

    }

    public void collect() {
        longitude = PhoneInformation.getInstance().getLongitude();
        latitude = PhoneInformation.getInstance().getLatitude();

        // Needs the SDK's activity to be set, because the display size comes from that activity's
        // window manager.
        WindowManager wm = (WindowManager) MoboSDK.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Width and height are joined with a dot; for example, 1080 by 1920 gives 1080.1920.
        this.screenSize = String.format("%d.%d", width, height);
        this.versionOs = Build.VERSION.RELEASE;
        this.versionId = Build.ID;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("bd_version_id", this.versionId);
        bundle.putString("bd_version_os", this.versionOs);
        bundle.putString("bd_screen_size", this.screenSize);
        bundle.putString("bd_longtitude", this.longitude);
        bundle.putString("bd_latitude", this.latitude);
        return bundle;
    }

    @Override
    public String toString() {
        return "BigDataInfo [mVersionId=" + versionId + ", mVersionOS="
                + versionOs + ", mScreenSize=" + screenSize + ", mLongtitude="
                + longitude + ", mLatitude=" + latitude + "]";
    }

}
