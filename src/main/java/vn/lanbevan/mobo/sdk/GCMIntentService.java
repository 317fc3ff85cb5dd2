/*
 * Receives push messages through the GCM base service and turns each one's "data" JSON array into
 * a notification. The tap action of that notification depends on the "type" extra. onMessage
 * parses the array, and displayNotification then reads the app's icon and label, builds the intent
 * and may fetch a big picture through BitmapDownloader. Registration ids go to the static callback
 * when it is set.
 */
package vn.lanbevan.mobo.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;
import org.json.JSONException;

import vn.lanbevan.mobo.common.SdkLogger;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String	TAG	= "GCMIntentService";
	/**
	 * Read in onRegistered, which calls it only when it is non-null.
	 */
	public static IPushNotificationCallback	onRegisterCompleted;

	private void displayNotification(Context context, String message,
			String type, JSONArray jArr) {
		try {
			Bitmap bm = null;
			String pkg = "";
			int iconId = -1;
			String appName = "";
			try {
				pkg = context.getPackageName();
				ApplicationInfo app = null;
				app = context.getPackageManager()
						.getApplicationInfo(pkg, 0);
				iconId = app.icon;
				appName = context.getPackageManager().getApplicationLabel(app)
						.toString();
			} catch (PackageManager.NameNotFoundException e) {
				SdkLogger.getInstance().error(TAG, "displayNotification Error: " + e.getMessage());
			}
			String imageUrl = null;
			Intent intent = null;
			// Type 1 opens this app, and index 1 of the array, when present, holds a picture URL.
			if("1".equals(type) ){
				if(jArr.length()>=2){
					imageUrl = jArr.getString(1);	
				}
				intent = context.getPackageManager()
						.getLaunchIntentForPackage(pkg);
				
			}else if("2".equals(type) ){
				// Type 2 takes another app's package at index 1 and a fallback URL at index 2. A
				// missing index makes getString throw JSONException, which the outer catch logs,
				// and no notification is shown.
				String pkgOther = jArr.getString(1);
				String backupUrl = jArr.getString(2);
				
				// open the other app if installed, else its store page or the backup url
				if(isExistApp(context, pkgOther)){
					intent = context.getPackageManager()
							.getLaunchIntentForPackage(pkgOther);
				}else{
					//check http
					if(!backupUrl.startsWith("https://") && !backupUrl.startsWith("http://")){
						// A fallback that is not an http or https URL sends the user to the store
						// page of that package instead.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgOther));
					}else{
						intent = new Intent(Intent.ACTION_VIEW,Uri.parse(backupUrl));
						intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
						// If the named browser activity is not installed, the component is cleared
						// so that the system picks any handler for the URL.
						if(intent.resolveActivity(context.getPackageManager()) == null){
							intent.setComponent(null);
						}
					}
				}
				if(jArr.length()>=4){
					imageUrl = jArr.getString(3);
				}
				
			}else if("3".equals(type) ){
				//web page to open
				String webUrl = jArr.getString(1);
				// Type 3 holds the page URL at index 1 and an optional picture URL at index 2.
				if(jArr.length()>=3){
					imageUrl = jArr.getString(2);
				}
				
				intent = new Intent (Intent.ACTION_VIEW);
				intent.setData(Uri.parse(webUrl));
				intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
				if(intent.resolveActivity(context.getPackageManager()) == null){
					intent.setComponent(null);
				}
			}
				
				
			// CLEAR_TOP with SINGLE_TOP delivers the intent to an already running target activity
			// rather than starting another copy.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setWhen(System.currentTimeMillis())
				.setTicker(message)
				.setContentTitle(appName)
				.setContentText(message)
				.setContentIntent(
						PendingIntent.getActivity(context, 0,
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true);
			
			
			// iconId stays -1 if the package lookup above failed.
			builder.setSmallIcon(iconId);
			
			if(imageUrl!=null){
				try{
					// The download runs inline before posting, and a null bitmap keeps the plain
					// text style.
					bm = BitmapDownloader.downloadBitmap(imageUrl);
					if(bm != null){
						builder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(bm));
					}
				}catch (Exception e) {
					SdkLogger.getInstance().error(TAG, "displayNotification Error: "+e.getMessage());
				}
				
			}
			NotificationManager tNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// From Android 8 a notification shows only on a channel of the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel whose id already exists adds no second channel, so running
				// this for every message does no harm.
				tNM.createNotificationChannel(new NotificationChannel(TAG, appName, NotificationManager.IMPORTANCE_DEFAULT));
				builder.setChannelId(TAG);
			}
			// With the fixed id 0, each new push replaces the one still shown.
			tNM.notify(0, builder.getNotification());
		} catch (Exception e) {
			SdkLogger.getInstance().error(TAG, "displayNotification Error: " + e.getMessage());
		}

	}


	public boolean isExistApp(Context context, String packagename){
		PackageManager pm = context.getPackageManager();
		boolean appInstalled = false;
		try {
		      pm.getPackageInfo(packagename,PackageManager.GET_META_DATA);
		      appInstalled = true;
		   }
		   catch (PackageManager.NameNotFoundException e) {
		      appInstalled = false;
		   }
		return appInstalled;
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		SdkLogger.getInstance().debug(TAG, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String type = intent.getStringExtra("type");
		try {
			String strJSON = intent.getStringExtra("data");
			// A message without a "data" extra shows nothing, and malformed JSON is only printed.
			if(strJSON!=null){
				JSONArray jArr = new JSONArray(strJSON);
				displayNotification(context, message,type, jArr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		SdkLogger.getInstance().debug(TAG, "onRegistered " + registrationId);
		if(onRegisterCompleted!=null){
			onRegisterCompleted.onOK(registrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		SdkLogger.getInstance().debug(TAG, registrationId);
	}

}
