/*
 * Broadcast receiver that only writes one warning-level log line under a fixed tag per broadcast;
 * it reads neither the context nor the intent.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RecieverChatMessageForMeButton extends BroadcastReceiver {
	private String TAG = "RecieverChatMessageForMeButton";

	/**************************************************************
	 * Chi ghi log khi nhan duoc message
	 **************************************************************/
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "Receive message");
	}
}
