package vn.lanbevan.paymentsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.me.utils.Utilities;

import java.util.ArrayList;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * Singleton that sends payment SMS and reports the send result in a dialog. One instance serves
 * the whole process; see getInstance.
 */
public class PaymentService {

	public static final String TYPE_SMS = "sms";

	private static PaymentService paymentService;

	private Context context;

	private PaymentService(Context context) {
		this.context = context;
		// The receiver is registered once, with the context given to the first getInstance call,
		// and is never unregistered here. It listens for the SMS_SENT broadcast fired through
		// sentPI in doSendSMS.
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				String message = "";
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					message = PaymentService.this.context.getResources().getString(
							ResourceHelper.getStringId("paymentsdk_dialog_daguitinnhanthanhcong"));
					showInfoDialog(message);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					message = PaymentService.this.context.getResources().getString(
							ResourceHelper.getStringId("paymentsdk_dialog_khongthegoitinnhan"));
					showInfoDialog(message);
					break;
				// Any other result code is ignored and no dialog is shown.
				default:
					break;
				}
				
			}
		}, new IntentFilter("SMS_SENT"));
	}

	private void doSendSMS(String phone, String msg) throws Exception {
		Log.d("MGOSDK", "Start send SMS.");

		TelephonyManager manage = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM the user sees a toast and the caller gets an exception, which sendSMS and
		// sendBackgroudSMS only print.
		if (manage.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			Toast.makeText(context, "Please insert SIM Card", Toast.LENGTH_SHORT).show();
			throw new Exception("No SIM Card in device");
		}
		// Request code 0 and flags 0 mean repeated calls get back the existing PendingIntent for
		// the same action rather than a new one.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent("SMS_SENT"), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				new Intent("SMS_DELIVERED"), 0);

		// ---sends an SMS message to another device---
		SmsManager smsManager = SmsManager.getDefault();

		// An empty split list sends nothing. Only the single-part branch passes sentPI, so only
		// single-part messages lead to the SMS_SENT result dialog.
		ArrayList<String> parts = smsManager.divideMessage(msg);
		int part = parts.size();
		if (part > 1) {
			smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
		} else if (part == 1) {
			smsManager.sendTextMessage(phone, null, msg, sentPI, deliveredPI);
		}

		Log.d("MGOSDK", "Finished send SMS.");
	}

	/**
	 * Each call replaces the stored context, so later dialogs use the latest caller's context.
	 */
	public static PaymentService getInstance(Context context) {
		if (paymentService == null) {
			paymentService = new PaymentService(context);
		}
		paymentService.setContext(context);
		return paymentService;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The context must be an Activity here because it is cast for MoboDialog.
	 */
	private void showInfoDialog(String msg) {
		MoboDialog dialog = new MoboDialog((Activity)context, MoboDialog.DialogType.DIALOG_OK, Payment.getInstance().nSquareSize);
		dialog.setCancelable(true);
		dialog.setOKListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		dialog.setMessage(msg);
		dialog.show();
	}

	/**
	 * A null or empty method throws. Only the "sms" method is handled, and any other method
	 * returns without doing anything.
	 */
	public void handlePayment(Bundle iBundle) throws Exception {
		final String method = iBundle.getString("method");

		if (Utilities.isNullOrEmpty(method)) {
			throw new Exception("Method variable is empty or null.");
		} else if (method.equals(TYPE_SMS)) {
			String phone = iBundle.getString("phone");
			String message = iBundle.getString("message");

			showSMSComposer(phone, message);
		}
	}

	/**
	 * Sends without asking the user, and failures are only printed.
	 */
	public void sendBackgroudSMS(String phone, String message) {
		try {
			doSendSMS(phone, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the user first. Cancel sends nothing, and errors after OK are only printed.
	 */
	public void sendSMS(final String phone, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(Utilities.getAppName(context));
		builder.setMessage(String.format("Để thực hiện chức năng này chương trình sẽ gửi tin nhắn tới số %s. Bạn có đồng ý không?", phone));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					doSendSMS(phone, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();

	}

	/**
	 * Opens the SMS composer with the number and body filled in. The user sends the message, so no
	 * SMS_SENT result comes back for it.
	 */
	public void showSMSComposer(String phone, String message) {

		final ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setMessage("Sending SMS...");

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.putExtra("address", phone);
		smsIntent.putExtra("sms_body", message);
		smsIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(smsIntent);
	}

}
