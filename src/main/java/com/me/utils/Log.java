package com.me.utils;

import android.app.Activity;
import android.app.AlertDialog;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.paymentsdk.Payment;

/**
 * The payment SDK's log: debug lines under Payment.TAG while Payment.LOGTest is set, failed
 * requests through the payment logger (which also sends errors to the log server once its domain
 * is set).
 */
public class Log
{

    public static void debug(final String tag, final String message)
    {
        if (Payment.LOGTest)
        {

            android.util.Log.d(tag, message);

        }
    }

    public static void debug(final String message)
    {
        if (Payment.LOGTest)
        {

            android.util.Log.d(Payment.TAG, message);

        }
    }

    public static void sendLog(final String request, final String response)
    {
        Payment.getInstance().getLogger().e(request, response);
    }

    public static void showDisconnectAlert(final Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceHelper.getStringId("paymentsdk_dialog_khongtheketnoimaychu"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
