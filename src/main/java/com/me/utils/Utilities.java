/*
 * Gathers static Android helpers: package, network and carrier queries, URL parameter encoding and
 * parsing, price formatting, intents for browser, dialer and store, and background HTTP calls that
 * report to a listener. Each HTTP method starts a new plain thread, so its listener is called on
 * that thread, not the main one. DownloadAndSaveFileToSDCard links a download task to
 * takeDialogScreenShot through a Handler callback. The methods share no state except the UTF8
 * charset name.
 */
package com.me.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

import vn.lanbevan.paymentsdk.OnCompleteListener;

/**
 * 
 * Class contain some useful functions
 */
public class Utilities {
	/**
	 * Charset name passed to URLDecoder in decodeUrl.
	 */
	private static final String UTF8 = "UTF-8";

	/**
	 * Starts the download with the URL and file name. When the task's message has what == 0, the
	 * dialog is captured to that file name; the dialog is dismissed for every message, whatever
	 * its code.
	 */
	public static void DownloadAndSaveFileToSDCard(final Dialog mdialog,
			String imageUrl, final String filename) {
		DownloadFileFromURL download = new DownloadFileFromURL(
				new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						Log.debug(msg.toString());
						if (msg.what == 0) {
							takeDialogScreenShot(mdialog, filename);
						}
						mdialog.dismiss();
						return false;
					}
				});
		download.execute(new String[] { imageUrl, filename });
	}

	/**
	 * Scans every installed package for an exact, case-sensitive name match and returns false when
	 * none matches.
	 */
	public static boolean checkInstalledPackage(Activity activity,
			String packageID) {
		boolean isInstalled = false;
		List<PackageInfo> apps = activity.getPackageManager()
				.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (PackageInfo info : apps) {
			if (info.packageName.equals(packageID)) {
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	/**
	 * Returns true for a network that is connected or still connecting. With no active network it
	 * returns false, first showing the disconnect alert when showAlertDialog is set.
	 */
	public static boolean checkNetworkConnected(Activity activity,
			boolean showAlertDialog) {
		ConnectivityManager connMgr = (ConnectivityManager) activity
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			if (showAlertDialog) {
				Log.showDisconnectAlert(activity);
			}
			return false;
		}
	}

	/**
	 * Null passes through unchanged; otherwise the single-argument URLDecoder.decode uses the
	 * platform default charset.
	 */
	public static String decodeParam(String paramValue) {
		String result = paramValue;
		if (paramValue != null) {
			result = URLDecoder.decode(paramValue);
		}
		return result;
	}

	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		String query = s.substring(s.indexOf("://") + 3);
		if (query != null) {
			String[] array = query.split("&");
			for (String parameter : array) {
				String[] v = parameter.split("=");
				try {
					if (v.length == 2) {
						params.putString(URLDecoder.decode(v[0], UTF8),
								URLDecoder.decode(v[1], UTF8));
					} else if (v.length == 1) {
						params.putString(URLDecoder.decode(v[0], UTF8), "");
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return params;
	}

	/**
	 * Mirror of decodeParam: null is returned as is, and other values are form-encoded with the
	 * default charset.
	 */
	public static String encodeParam(String paramValue) {
		String result = paramValue;
		if (paramValue != null) {
			result = URLEncoder.encode(paramValue);
		}
		return result;
	}

	/**
	 * Returns the calling app's label, or "(unknown)" when its package info can't be found.
	 */
	public static String getAppName(Context context) {
		PackageManager pm = context.getApplicationContext()
				.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		final String appName = (String) (appInfo != null ? pm
				.getApplicationLabel(appInfo) : "(unknown)");
		return appName;
	}

	/**
	 * "emulator" is returned only when the telephony lookup throws; otherwise the operator name is
	 * returned as reported, even if empty.
	 */
	public static String getCarrier(final Context context) {
		String carrier = "emulator";
		try {
			carrier = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperatorName();
		} catch (Exception e) {
		}
		return carrier;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Convert Double -> String formatted
	 */
	public static String getPrice(Double price, String currency) {
		// The pattern groups thousands, keeps at most two decimals and appends the currency as a
		// suffix. For example, 1234567.891 with "VND" gives "1,234,567.89 VND" under an English
		// locale.
		String pattern = "#,###.## " + currency;
		DecimalFormat formatter = new DecimalFormat(pattern);
		String priceFormatted = formatter.format(price);
		return priceFormatted;
	}

	public static String getVersionName(final Context context) {
		String version = "";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return version;
	}


	public static boolean isNullOrEmpty(String data) {
		return data == null || data.length() == 0;
	}

	public static void openBrowser(Context context, String link) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	/**
	 * Opens the dialer with the number prefilled through a tel: URI; no call is placed.
	 */
	public static void openCallScreen(Context context, String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setType("vnd.android.cursor.dir/calls");
		intent.setData(Uri.parse("tel:" + phoneNumber));
		context.startActivity(intent);
	}

	/**
	 * Rating app
	 */
	public static void ratingApp(Activity contextActivity, String appId) {
		// Opens the store page for appId through a market: URI in a new task. Any failure, such as
		// no app handling the URI, is ignored.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + appId));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contextActivity.startActivity(intent);
		} catch (Exception e) {

		}
	}

	/**
	 * Sends a POST on a new thread and passes only the first line of the response to onSucceed,
	 * while any exception goes to onFailed. Both callbacks run on the background thread and are
	 * skipped when the listener is null.
	 */
	@Deprecated
	public static void sendHttpRequest(final String link,
			final IFaceBookListener onCompleted) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("POST");
					InputStream inputStream = connection.getInputStream();
					DataInputStream isr = new DataInputStream(inputStream);
					String response = isr.readLine();
					System.out.println();

					if (onCompleted != null)
						onCompleted.onSucceed(response);
				} catch (Exception e) {
					if (onCompleted != null)
						onCompleted.onFailed(e);
				}
			}
		}).start();
	}

	/**
	 * Sends a GET on a new thread, joins every response line without separators, parses the result
	 * as JSON and delivers its "message" string in a Bundle under the same key. Any failure,
	 * including a missing "message" field, reaches onComplete with a null Bundle and the
	 * exception.
	 */
	public static void sendHttpRequest(final String link,
			final OnCompleteListener onCompleted) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));

					int lengthOfFile = connection.getContentLength();
					StringBuilder strBuilder = null;
					if (lengthOfFile > 0) {
						strBuilder = new StringBuilder(lengthOfFile);
					} else {
						strBuilder = new StringBuilder();
					}

					String line;
					while ((line = reader.readLine()) != null) {
						strBuilder.append(line);
					}
					String response = strBuilder.toString();

					if (onCompleted != null) {
						JSONObject jObs = new JSONObject(response);

						Bundle bundle = new Bundle();
						bundle.putString("message", jObs.getString("message"));
						onCompleted.onComplete(bundle, null);
					}
					connection.disconnect();
				} catch (Exception e) {
					if (onCompleted != null) {
						onCompleted.onComplete(null, e);
					}
				}
			}
		}).start();
	}

	/**
	 * Writes the dialog's content view as a quality-75 JPEG to the root of external storage under
	 * filename, overwriting any existing file. Write errors are ignored, so callers get no signal
	 * of failure.
	 */
	public static void takeDialogScreenShot(Dialog mdialog, String filename) {
		Log.debug("takeDialogScreenShot: " + filename);
		View decorView = mdialog.getWindow().getDecorView();
		View view = decorView.findViewById(android.R.id.content);
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = view.getDrawingCache();

		File imgSCard = new File(Environment.getExternalStorageDirectory()
				+ File.separator + filename);
		try {
			FileOutputStream out = new FileOutputStream(imgSCard);
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Runs the same GET, parse and callback steps as the OnCompleteListener form of
	 * sendHttpRequest.
	 */
	public static void updateHttpRequest(final String link,
			final OnCompleteListener onCompleted) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(link);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));

					int lengthOfFile = connection.getContentLength();
					StringBuilder strBuilder = null;
					if (lengthOfFile > 0) {
						strBuilder = new StringBuilder(lengthOfFile);
					} else {
						strBuilder = new StringBuilder();
					}

					String line;
					while ((line = reader.readLine()) != null) {
						strBuilder.append(line);
					}
					String response = strBuilder.toString();

					if (onCompleted != null) {
						JSONObject jObs = new JSONObject(response);

						Bundle bundle = new Bundle();
						bundle.putString("message", jObs.getString("message"));
						onCompleted.onComplete(bundle, null);
					}
					connection.disconnect();
				} catch (Exception e) {
					if (onCompleted != null) {
						onCompleted.onComplete(null, e);
					}
				}
			}
		}).start();
	}

	/**
	 * Callback pair for the deprecated sendHttpRequest: onSucceed gets the first response line and
	 * onFailed gets the exception.
	 */
	public interface IFaceBookListener {
		public void onFailed(Object error);

		public void onSucceed(Object data);
	}
}
