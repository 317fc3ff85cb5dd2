package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Plain stand-in of Google Analytics' install campaign receiver. Not Google Analytics: the referrer is logged, not sent. */
public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CampaignTrackingReceiver", "install campaign: " + intent.getStringExtra("referrer"));
	}
}
