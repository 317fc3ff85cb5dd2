package vn.lanbevan.sdk.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key-value store. getInstance(Context) binds it to the application; a key never
 * saved reads as null.
 */
public class Preference {
	private static Preference instance = null;

	private Context context;
	private SharedPreferences preferences;

	private Preference(Context context) {
		this.context = context.getApplicationContext();
		preferences = this.context.getSharedPreferences("vn.lanbevan.sdk.lib.Preference",
				Context.MODE_PRIVATE);
	}

	public static Preference getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Preference(context);
		}
		return instance;
	}

	/**
	 * The store bound by getInstance(Context), or null before that.
	 */
	public static Preference getInstance() {
		return instance;
	}

	public void save(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String get(String key) {
		return preferences.getString(key, null);
	}
}
