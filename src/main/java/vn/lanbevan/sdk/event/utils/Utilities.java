/*
 * Static helpers for the event SDK. They provide billing constants and int-to-enum lookups, and
 * parse URL-style "key=value&..." strings into Bundles. They also read app and device info and run
 * background HTTP GET/POST calls that report back through listeners. getWebviewMessage turns a web
 * view message into such a Bundle, and doActionFromWebviewBundle acts on a Bundle by its "action"
 * key. Those actions start activities, open a web view layer, copy to the clipboard or call
 * Facebook, using the activity held by the MTSDK or MoboSDK singleton.
 */
package vn.lanbevan.sdk.event.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.WebViewLayer;
import vn.lanbevan.sdk.event.controller.facebook.FacebookController;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.paymentsdk.OnCompleteListener;
import vn.lanbevan.sdk.event.view.GoogleInappActivity;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The Class Utilities.
 */
public class Utilities {
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	/** The Constant ACTION_PURCHASE_STATE_CHANGED. */
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/** The Constant ACTION_NOTIFY. */
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	/** The Constant ACTION_RESTORE_TRANSACTIONS. */
	public static final String ACTION_RESTORE_TRANSACTIONS = "com.example.dungeons.RESTORE_TRANSACTIONS";
	/** The Constant ACTION_GET_PURCHASE_INFORMATION. */
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.example.dungeons.GET_PURCHASE_INFORMATION";
	/** The Constant ACTION_CONFIRM_NOTIFICATION. */
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.example.dungeons.CONFIRM_NOTIFICATION";

	/** The Constant INAPP_REQUEST_ID. */
	public static final String INAPP_REQUEST_ID = "request_id";

	/** The Constant INAPP_RESPONSE_CODE. */
	public static final String INAPP_RESPONSE_CODE = "response_code";

	/** The Constant NOTIFICATION_ID. */
	public static final String NOTIFICATION_ID = "notification_id";

	/** The Constant UTF8. */
	private static final String UTF8 = "UTF-8";

	/**
	 * The Interface IFaceBookListener.
	 */
	public interface IFaceBookListener {

		/**
		 * On succeed.
		 * 
		 * @param result
		 *            the result
		 */
		public void onSucceed(Object result);

		/**
		 * On failed.
		 * 
		 * @param error
		 *            the error
		 */
		public void onFailed(Object error);
	}

	/**
	 * Constant order matters: valueOf(int) indexes values(), so 0 is PURCHASED, 1 CANCELED and 2
	 * REFUNDED.
	 */
	public enum PurchaseState {
		// Responses to requestPurchase or restoreTransactions.
		PURCHASED, // User was charged for the order.
		CANCELED, // The charge failed on the server.
		REFUNDED; // User received a refund for the order.

		// Converts from an ordinal value to the PurchaseState
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// Any index out of range falls back to CANCELED instead of throwing, e.g. 3 or -1.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * Ordinals give the int mapping used by valueOf(int): 0 is RESULT_OK and 6 is RESULT_ERROR.
	 */
	public enum ResponseCode {
		RESULT_OK, // Success
		RESULT_USER_CANCELED, // User pressed back or canceled a dialog
		RESULT_SERVICE_UNAVAILABLE, // Network connection is down
		RESULT_BILLING_UNAVAILABLE, // Billing API version is not supported for
									// the type requested
		RESULT_ITEM_UNAVAILABLE, // Requested product is not available for
									// purchase
		RESULT_DEVELOPER_ERROR, // Invalid arguments provided to the API. This
								// error can also indicate that the application
								// was not correctly signed or properly set up
								// for in-app billing in Google Play, or does
								// not have the necessary permissions in its
								// manifest
		RESULT_ERROR; // Fatal error during the API action

		// Converts from an ordinal value to the ResponseCode
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// Indexes out of range map to RESULT_ERROR, e.g. 7 → RESULT_ERROR.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Check network connected.
	 * 
	 * @param activity
	 *            the activity
	 * @return true, if successful
	 */
	public static boolean checkNetworkConnected(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null and so false; a network that is still connecting already
		// counts as true.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public static String decodeParam(String s) {
		// Null passes through unchanged. This uses the decode overload without a charset, unlike
		// decodeUrl, which names UTF-8.
		return null != s ? URLDecoder.decode(s) : s;
	}

	public static Bundle decodeUrl(String url) {
		url = url.substring(url.indexOf("://") + 3);
		Bundle params = new Bundle();

		if (null != url) {
			String array[] = url.split("&");
			for (String parameter : array) {
				// "a=1" gives two parts, stored as a→"1". "b" and "a=" give one part, stored with
				// "". "a=1=2" gives three parts and is skipped. A repeated key overwrites the
				// earlier value.
				String v[] = parameter.split("=");
				try {
					if (v.length == 2) {
						params.putString(URLDecoder.decode(v[0], UTF8), URLDecoder.decode(v[1], UTF8));
					} else if (v.length == 1) {
						params.putString(URLDecoder.decode(v[0], UTF8), "");
					}
				} catch (UnsupportedEncodingException e) {
					// shouldn't happen
				}
			}
		}
		return params;
	}

	public static String encodeParam(String s) {
		// Null passes through. This uses the encode overload without a charset.
		return null != s ? URLEncoder.encode(s) : s;
	}

	public static String getAppName(Context context) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to "(unknown)" when the package lookup throws.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}

	/**
	 * Gets the carrier.
	 * 
	 * @param context
	 *            the context
	 * @return the carrier
	 */
	public static String getCarrier(Context context) {
		// Returned as is when getting the telephony service throws.
		String carrierName = "emulator";
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = manager.getNetworkOperatorName();
		} catch (Exception e) {
			return carrierName;
		}
		return carrierName;
	}

	public static String getPackageName(Context context) {
		String packageName = context.getPackageName();
		return packageName;
	}

	/**
	 * Packs the four values under fixed keys. The JSON arguments are parsed and written back out,
	 * so any malformed one turns the whole result into null rather than a partial Bundle.
	 */
	public static Bundle getResultParams(String userInfo, String dataInfo, String clientId, String jsonParams) {
		Bundle results = null;
		try {
			results = new Bundle();
			JSONObject userInfoObj = new JSONObject(userInfo);
			JSONObject dataInfoObj = new JSONObject(dataInfo);
			JSONObject jsonParamsObj = null;
			if (jsonParams == null) {
				// A missing in-app payload becomes an empty object, so inapp_info is "{}".
				jsonParams = "{}";
			}
			jsonParamsObj = new JSONObject(jsonParams);
			results.putString("user_info", userInfoObj.toString());
			results.putString("data_info", dataInfoObj.toString());
			results.putString("client_id", clientId);
			results.putString("inapp_info", jsonParamsObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			results = null;
		}
		return results;
	}

	/**
	 * Gets the version name.
	 * 
	 * @param context
	 *            the context
	 * @return the version name
	 */
	public static String getVersionName(Context context) {
		// Stays "" when the package lookup fails.
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return versionName;
	}

	public static Bundle getWebviewMessage(String message) {
		Bundle webviewMessage = new Bundle();
		// A single space marks "no prefix found"; the check at the end turns it into a null
		// result.
		String info = " ";
		// The prefix is the "cliect_id" string resource plus "://", first tried in lower case.
		// Only the text after the first match is kept.
		if (message.contains(MTSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("cliect_id"))
				.toLowerCase() + "://")) {
			info = message
					.split(MTSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("cliect_id"))
							.toLowerCase() + "://")[1];
		}
		// The exact-case prefix is checked second, so it wins when both forms appear.
		if (message.contains(MTSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("cliect_id"))
				+ "://")) {
			info = message.split(MTSDK.getInstance().getActivity()
					.getString(ResourceHelper.getStringId("cliect_id")) + "://")[1];
		}
		if (!" ".equals(info)) {
			String array[] = info.split("&");
			for (String param : array) {
				// Unlike decodeUrl, this splits only at the first "=", so "a=1=2" keeps key "a"
				// with value "1=2". Keys stay encoded and only values are URL-decoded, e.g.
				// "msg=hi%20there" → "hi there".
				int equalIndex = param.indexOf("=");
				if (equalIndex < 0) {
					webviewMessage.putString(param, "");
					continue;
				}
				webviewMessage.putString(param.substring(0, equalIndex),
						URLDecoder.decode(param.substring(equalIndex + 1)));
			}
		} else {
			// Callers must handle null, which they get when the message has neither prefix.
			webviewMessage = null;
		}
		return webviewMessage;
	}

	/**
	 * Checks if is null or empty.
	 * 
	 * @param text
	 *            the text
	 * @return true, if is null or empty
	 */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Open browser.
	 * 
	 * @param context
	 *            the context
	 * @param url
	 *            the url
	 */
	public static void openBrowser(Context context, String url) {
		// No FLAG_ACTIVITY_NEW_TASK is added, and Android needs it when starting from a context
		// that is not an Activity, so callers pass an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Dispatches on the "action" value, and unknown actions do nothing. The first check is
	 * null-safe, but later branches call action.equals, so the bundle must contain "action".
	 */
	public static void doActionFromWebviewBundle(Bundle bundle) {
		String action = bundle.getString("action");
		String context = bundle.getString("method");
		if ("event".equals(action) && "google".equals(context)) {
			// MTSDK.metaData is static shared state. It is set before the activity starts, so it
			// is in place once that activity runs.
			MTSDK.metaData = bundle.getString("data");
			String code = bundle.getString("code");
			Intent intent = new Intent(MTSDK.getInstance().getActivity(), GoogleInappActivity.class);
			// NEW_TASK lets the start succeed whatever kind of context backs the stored activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("code", code);
			MTSDK.getInstance().getActivity().startActivity(intent);
		} else if (action.equals("open_browser")) {
			String url = bundle.getString("url");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			MTSDK.getInstance().getActivity().startActivity(intent);
		} else if (action.equals("copy")) {
			String message = bundle.getString("msg");
			// This branch uses MoboSDK's activity, while the event, browser and rating branches
			// use MTSDK's.
			ClipboardManager clipboard = (ClipboardManager) MoboSDK.getInstance().getActivity()
					.getSystemService(MoboSDK.getInstance().getActivity().CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Event", message);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(MoboSDK.getInstance().getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
		} else if (action.equals("open_fullscreen")) {
			String url = bundle.getString("url");
			// The page opens as a layer through AppGuiManager, not in an external browser.
			Utilities.openFullScreenWebview(url);
		} else if ("rating_app".equals(action)) {
			ratingApp(bundle.getString("package_name"));
		} else if ("like_facebook".equals(action)) {
			String id = bundle.getString("facebook_page_id");
			FacebookController.getInstance().likePage(id);
		} else if ("share_facebook".equals(action)) {
			System.out.println("Feature is being waited for implement in Facebook sdk 4.5.1");
		}  else if ("invite_friend".equalsIgnoreCase(action)) {
			System.out.println("Feature is being waited for implement in Facebook sdk 4.5.1");
		}
	}

	public static void openFullScreenWebview(String url) {
		// Both callbacks are empty, so whatever the web view layer reports is ignored.
		AppGuiManager.getInstance().showLayer(
				new WebViewLayer(MoboSDK.getInstance().getActivity(), url, new ResultListener<String>() {
					@Override
					public void onSuccess(String result) {
					}

					@Override
					public void onFail(String message) {
					}
				}));
	}

	public static void ratingApp(String packagename) {
		try {
			final String appPackageName = packagename;
			// A market: URI opens the store page for the package.
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appPackageName));
			// Any failure, such as no app handling market: links, is swallowed, so nothing happens
			// and nothing is reported.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MTSDK.getInstance().getActivity().startActivity(intent);
		} catch (Exception e) {

		}

	}

	/**
	 * Send http request.
	 * 
	 * @param link
	 *            the link
	 * @param onCompleted
	 *            the on completed
	 */
	public static void sendHttpRequest(final String link, final OnCompleteListener onCompleted) {
		// Network work runs on a new thread, and the listener is called on that thread too.
		// Callers must switch to the main thread before touching views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("GET");
					con.connect();
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String line;
					int contentLength = con.getContentLength();
					StringBuilder res;
					// Content-Length is -1 when unknown, so the buffer is only presized for
					// positive lengths.
					if (contentLength > 0) {
						res = new StringBuilder(contentLength);
					} else {
						res = new StringBuilder();
					}
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before JSON parsing.
					while ((line = in.readLine()) != null) {
						res.append(line);
					}

					String response = res.toString();
					if (onCompleted != null) {
						// The body must be a JSON object with a "message" field. If it is not, the
						// exception reaches the catch and the listener gets (null, e).
						JSONObject obj = new JSONObject(response);
						Bundle result = new Bundle();
						result.putString("message", obj.getString("message"));
						// Success is reported as (result, null) and failure as (null, error); only
						// "message" is forwarded.
						onCompleted.onComplete(result, null);
					}
					// Reached only on the success path; the catch does not disconnect.
					con.disconnect();
				} catch (Exception e) {
					if (onCompleted != null) {
						onCompleted.onComplete(null, e);
					}
				}
			}
		}).start();
	}

	/**
	 * Send http request.
	 * 
	 * @param link
	 *            the link
	 * @param onCompleted
	 *            the on completed
	 */
	@Deprecated
	public static void sendHttpRequest(final String link, final IFaceBookListener onCompleted) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// Sends a POST with no body. Only the first line of the response is read and
					// handed to onSucceed, which is null when the body is empty.
					con.setRequestMethod("POST");
					InputStream in = con.getInputStream();
					DataInputStream dis = new DataInputStream(in);
					String line = dis.readLine();
					System.out.println("");
					if (onCompleted != null) {
						onCompleted.onSucceed(line);
					}
				} catch (Exception e) {
					if (onCompleted != null) {
						onCompleted.onFailed(e);
					}
				}
			}
		}).start();
	}

	/**
	 * Update http request.
	 * 
	 * @param link
	 *            the link
	 * @param onCompleted
	 *            the on completed
	 */
	public static void updateHttpRequest(final String link, final OnCompleteListener onCompleted) {
		// Follows the same steps as the OnCompleteListener version of sendHttpRequest: a
		// background GET, a JSON body with "message", and the same (result, error) callback pair
		// on the worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("GET");
					con.connect();
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String line;
					int contentLength = con.getContentLength();
					StringBuilder res;
					if (contentLength > 0) {
						res = new StringBuilder(contentLength);
					} else {
						res = new StringBuilder();
					}
					while ((line = in.readLine()) != null) {
						res.append(line);
					}

					String response = res.toString();
					if (onCompleted != null) {
						// As in sendHttpRequest, a body that is not JSON or has no "message" field
						// leads to onComplete(null, e).
						JSONObject obj = new JSONObject(response);

						Bundle result = new Bundle();
						result.putString("message", obj.getString("message"));
						onCompleted.onComplete(result, null);
					}
					con.disconnect();
				} catch (Exception e) {
					if (onCompleted != null) {
						onCompleted.onComplete(null, e);
					}
				}
			}
		}).start();
	}

}
