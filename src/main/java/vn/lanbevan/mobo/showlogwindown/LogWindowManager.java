/*
 * Starts and stops ShowLogService through one reused Intent, and forwards log text to it as a
 * broadcast limited to this app's package. The stored service intent also acts as a started flag.
 * startLogService creates it and stopLogService clears it. While it is null, sendLogMessage sends
 * nothing, so messages before the first start or after a stop are dropped.
 */
package vn.lanbevan.mobo.showlogwindown;

import android.content.Intent;
import android.os.Bundle;

import vn.lanbevan.mobo.sdk.MoboSDK;

public class LogWindowManager {
    private static LogWindowManager instance;
    private Intent serviceIntent;
    public int codeOne = 1000;
    public int codeTwo = 1001;
    public int codeThree = 1002;
    /**
     * ShowLogService registers its receiver for this action and checks incoming intents against
     * the same field, so both sides change together.
     */
    public String logAction = "me_mdk_show_log_windown";

    public static LogWindowManager getInstance() {
        if (instance == null) {
            instance = new LogWindowManager();
        }
        return instance;
    }

    private void ensureServiceIntent() {
        if (serviceIntent == null) {
            serviceIntent = new Intent(MoboSDK.getInstance().getActivity(), ShowLogService.class);
        }
    }

    public void sendLogMessage(String message) {
        // A null serviceIntent means the service was never started or has been stopped, so the
        // message is dropped.
        if (serviceIntent != null) {
            Intent intent = new Intent();
            intent.setAction(logAction);
            intent.setPackage(MoboSDK.getInstance().getActivity().getPackageName());
            intent.putExtra("message", message);
            MoboSDK.getInstance().getActivity().sendBroadcast(intent);
        }
    }

    public void startLogService() {
        if (MoboSDK.getInstance().getActivity() != null) {
            Bundle bundle = new Bundle();
            // onStartCommand adds the overlay only when this extra equals "show"; the extra stays
            // on the reused intent for later starts.
            bundle.putString("logWindown", "show");
            ensureServiceIntent();
            serviceIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(serviceIntent);
        }
    }

    public void stopLogService() {
        if (MoboSDK.getInstance().getActivity() != null) {
            ensureServiceIntent();
            MoboSDK.getInstance().getActivity().stopService(serviceIntent);
        }
        // Cleared even when no activity was available, so later sendLogMessage calls stay silent
        // until the next start.
        serviceIntent = null;
    }
}
