/*
 * Static wrapper over one SharedPreferences instance, opened on the first read or write from
 * MoboSDK's activity and kept for the rest of the process.
 */
package vn.lanbevan.mobo.util;

import android.content.Context;
import android.content.SharedPreferences;

import vn.lanbevan.mobo.sdk.MoboSDK;

public class PreferenceStore {
    private static SharedPreferences prefs = null;


    /**
     * A missing key gives "0"; a stored value that is not a string throws ClassCastException.
     */
    public static String getString(String key) throws ClassCastException {
        ensureInitialized();

        return prefs.getString(key, "0");
    }

    /**
     * A missing key gives -1.
     */
    public static int getInt(String key) throws ClassCastException {
        ensureInitialized();

        return prefs.getInt(key, -1);
    }

    public static void putInt(String key, int value) {
        ensureInitialized();

        // apply writes to disk in the background; the new value can be read right away.
        prefs.edit().putInt(key, value).apply();
    }

    public static void writeString(String key, String value) {
        ensureInitialized();

        prefs.edit().putString(key, value).apply();
    }

    private static void ensureInitialized() {
        if (prefs == null) {
            prefs =
                    MoboSDK.getInstance().getActivity().getPreferences(Context.MODE_APPEND);
        }
    }
}
