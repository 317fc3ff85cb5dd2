/*
 * Builds and shows the SDK's dialogs on the Activity held by MTSDK. One long-lived MeDialog hosts
 * LayerBase views; short-lived one-button, two-button, OK and waiting dialogs are built from
 * layout resources that ResourceHelper looks up by name. gotoLayer puts a layer into the MeDialog
 * and remembers it for showCurrentDialog, hideDialog hides the MeDialog and destroyDialog
 * dismisses it. The constructor reads MTSDK's Activity, so MTSDK must have one before the first
 * getInstance call.
 */
package vn.lanbevan.sdk.event.uis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;

public class GuiManager {
	private static final String TAG = "GuiManager";
	private static GuiManager mManager;
	/**
	 * Created once in the constructor and reused by every layer switch, resize and hide.
	 */
	private MeDialog mUnitDialog;
	private LayerBase mCurrentLayer;
	/**
	 * Static and overwritten by each ShowForceActionDiaLog or ShowActionDiaLog call, so it refers
	 * only to the most recent of those dialogs.
	 */
	public static Dialog dialog;
	/**
	 * Set by showWaitingDialog; hideWatingDialog dismisses it, so the waiting dialog must be shown
	 * first.
	 */
	private Dialog waitingDialog;

	private GuiManager() {
		// Binds the dialog to the Activity MTSDK holds at this moment; a later Activity change
		// does not rebind it.
		mUnitDialog = new MeDialog(MTSDK.getInstance().getActivity());
	}

	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; with no active network it returns false.
	 */
	public static boolean checkConn(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conManager.getActiveNetworkInfo();

		if (info != null) {
			boolean isConnected = info.isConnected();
			boolean isAvailable = info.isAvailable();
			return isConnected && isAvailable;
		} else {
			return false;
		}

	}

	public static GuiManager getInstance() {
		if (mManager == null)
			mManager = new GuiManager();
		return mManager;
	}

	/**
	 * Builds a new full-screen translucent dialog on each call. The button only runs listener, so
	 * closing the dialog on click is up to that listener; the back key still cancels it because it
	 * is cancelable.
	 */
	public Dialog ShowForceActionDiaLog(String title, String message,
			String button1, View.OnClickListener listener) {
		Activity mActivity = MTSDK.getInstance().getActivity();
		dialog = new Dialog(
				mActivity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(ResourceHelper
				.getLayoutId(("sdk_mobo_dialog_action_force_update")));
		dialog.setCancelable(true);
		TextView tvMoboDialogTitleForeUpdate = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("tvMoboDialogTitleForeUpdate")));
		TextView tvDialogMessageForceUpdate = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("tvDialogMessageForceUpdate")));
		TextView tvMoboDialog1 = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("btnMoboDialog1ForceUpdate")));

		tvMoboDialogTitleForeUpdate.setText(title);
        tvDialogMessageForceUpdate.setText(message);
		tvMoboDialog1.setText(button1);
		tvMoboDialog1.setOnClickListener(listener);

		dialog.show();
		return dialog;
	}

	/**
	 * Same as the one-button form with a second button; each button runs only its own listener.
	 */
	public Dialog ShowActionDiaLog(String title, String message, String button1,
			String button2, View.OnClickListener listener1,
			View.OnClickListener listener2) {
		Activity mActivity = MTSDK.getInstance().getActivity();
		dialog = new Dialog(
				mActivity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(ResourceHelper
				.getLayoutId(("sdk_mobo_dialog_action")));
		dialog.setCancelable(true);
		TextView tvMoboDialogTitle = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("tvMoboDialogTitle")));
		TextView tvDialogMessage = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("tvDialogMessage")));
		TextView tvMoboDialog1 = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("btnMoboDialog1")));
		TextView tvMoboDialog2 = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("btnMoboDialog2")));

		tvMoboDialogTitle.setText(title);
		tvDialogMessage.setText(message);
		tvMoboDialog1.setText(button1);
		tvMoboDialog2.setText(button2);

		tvMoboDialog1.setOnClickListener(listener1);
		tvMoboDialog2.setOnClickListener(listener2);

		dialog.show();
		return dialog;

	}

	public void destroyDialog() {
		if (mUnitDialog != null)
			mUnitDialog.dismiss();
	}

	public void showWaitingDialog() {
		Activity mActivity = MTSDK.getInstance().getActivity();
		// Each call replaces the reference, so hideWatingDialog can dismiss only the latest
		// waiting dialog.
		waitingDialog = new Dialog(
				mActivity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		waitingDialog.setContentView(ResourceHelper
				.getLayoutId(("sdk_mobo_dialog_waiting")));
		waitingDialog.setCancelable(true);
		waitingDialog.show();
	}

	public void showDialog() {
	}

	public void showCurrentDialog() {
		if (mCurrentLayer != null) {
			gotoLayer(mCurrentLayer);
		}
	}

	/**
	 * Stores the layer before showing it, so showCurrentDialog can return to it later.
	 */
	public void gotoLayer(LayerBase layer) {
		mCurrentLayer = layer;
		mUnitDialog.goToLayer(layer);
		mUnitDialog.show();
	}

	/**
	 * set kich co layerDialog theo ty le man hinh
	 */
	public void resizeLayer(float left, float top, float width, float height) {
		mUnitDialog.resizeWithRatio(left, top, width, height);
	}

	/**
	 * Hiden dialog
	 */
	public void hideDialog() {
		// runOnUiThread runs at once on the UI thread; from any other thread the hide is queued
		// and happens after this method returns.
		if (mUnitDialog != null)
			MTSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mUnitDialog.hide();
				}
			});
	}

	public void hideWatingDialog() {
		waitingDialog.dismiss();
	}

	/**
	 * dung de lay Dialog
	 */
	public MeDialog getMedialog() {
		return mUnitDialog;
	}

	public LayerBase getCurrentLayer() {
		return mCurrentLayer;
	}

	public void setCurrentLayer(LayerBase layer) {
		mCurrentLayer = layer;
	}

	public void showOKDialog(final String message, final String title,
			String textButton) {
		Activity mActivity = MTSDK.getInstance().getActivity();
		// This local dialog shadows the static field, so it is never stored there; its button,
		// found under the well_come_text_header id, cancels it.
		final Dialog dialog = new Dialog(
				mActivity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(ResourceHelper.getLayoutId("sdk_mobo_dialog_ok"));
		dialog.setCancelable(true);
		TextView tvMoboDialogTitle = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("tvMoboDialogTitle")));
		TextView tvDialogMessage = (TextView) dialog
				.findViewById(ResourceHelper.getIdId("tvDialogMessage"));
		TextView tvMoboDialog1 = (TextView) dialog
				.findViewById((ResourceHelper.getIdId("well_come_text_header")));
		tvMoboDialogTitle.setText(title);
		tvDialogMessage.setText(message);
		tvMoboDialog1.setText(textButton);
		tvMoboDialog1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	public void showGetHttpFail() {
		// Posts to the UI thread, so it can be called from any thread; the three texts are the
		// network-failure message, the report title and the OK label.
		MTSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Resources res = MTSDK.getInstance().getActivity().getResources();
				showOKDialog(
						res.getString(ResourceHelper
								.getStringId("error_dialog_network_fail")),
						res.getString(ResourceHelper
								.getStringId("common_title_report")),
						res.getString(ResourceHelper
								.getStringId("common_title_ok")));
			}
		});
	}
}
