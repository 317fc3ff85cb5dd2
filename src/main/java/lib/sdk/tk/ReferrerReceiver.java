/*
 * Handles the Play Store INSTALL_REFERRER broadcast: it URL-decodes the referrer extra as UTF-8
 * and passes a non-empty result to Tracking.instance().setReferrer, ignoring other actions.
 */
package lib.sdk.tk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (intent.getAction().compareTo("com.android.vending.INSTALL_REFERRER") == 0)
        {
            android.util.Log.d("ReferrerReceiver", "onReceive");

            String referrer = "";

            if (intent.hasExtra("referrer"))
            {
                String encoded_str = intent.getStringExtra("referrer");
                android.util.Log.d("ReferrerReceiver", encoded_str);
                try
                {
                    referrer = URLDecoder.decode(encoded_str, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }

            // A missing extra or a failed decode leaves referrer empty, so Tracking is not
            // updated.
            if (!TextUtils.isEmpty(referrer))
            {
                Tracking.instance().setReferrer(referrer);
            }
        }
    }
    
}
