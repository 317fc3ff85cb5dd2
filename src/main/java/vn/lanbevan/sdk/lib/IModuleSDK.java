package vn.lanbevan.sdk.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A module that the host SDK starts, shows and hides, and to which it forwards the activity's
 * lifecycle.
 */
public interface IModuleSDK {
	void init(Activity activity, String data);

	void show(Activity activity, String data);

	void hide(Activity activity);

	void onCreate(Bundle savedInstanceState);

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onSaveInstanceState(Bundle outState);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
