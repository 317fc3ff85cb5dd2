package vn.lanbevan.mobo.view.uis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vn.lanbevan.mobo.util.ResourceHelper;

/**
 * The SDK's message box: a title, a message and one or two buttons. The left button reports 0,
 * the right one, or the only one, reports 1. The dialog closes before its listener hears of the
 * press; tag is the caller's own mark, handed back with it.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {

	public interface DialogListener {
		void onDialogResult(MessageDialog dialog, int tag, int button);
	}

	/**
	 * Self-activation by SMS: set both before the dialog is built. That dialog takes them (so the
	 * next one does not), and its button opens the SMS composer with the content for the phone.
	 */
	public static String pendingContent;
	public static String pendingPhone;

	public int tag;
	public TextView messageView;

	private final DialogListener listener;
	private final String smsContent;
	private final String smsPhone;
	private Button leftButton;

	public MessageDialog(Activity activity, String title, String message, String button, DialogListener listener) {
		this(activity, "sdk_mobo_dialog_ok_ok", title, message, null, button, listener);
	}

	public MessageDialog(Activity activity, String title, String message, String left, String right, DialogListener listener) {
		this(activity, "sdk_mobo_dialog_yes_no", title, message, left, right, listener);
	}

	private MessageDialog(Activity activity, String layout, String title, String message, String left, String right,
			DialogListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setContentView(ResourceHelper.getLayoutId(layout));
		this.listener = listener;
		smsContent = pendingContent;
		smsPhone = pendingPhone;
		pendingContent = null;
		pendingPhone = null;

		((TextView) findViewById(ResourceHelper.getIdId("title"))).setText(title);
		messageView = (TextView) findViewById(ResourceHelper.getIdId("message"));
		messageView.setText(message);
		Button rightButton = (Button) findViewById(ResourceHelper.getIdId("btn_yes"));
		rightButton.setText(right);
		rightButton.setOnClickListener(this);
		if (left != null) {
			leftButton = (Button) findViewById(ResourceHelper.getIdId("btn_no"));
			leftButton.setText(left);
			leftButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (smsPhone != null) {
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsPhone));
			sms.putExtra("sms_body", smsContent);
			getContext().startActivity(sms);
		}
		if (listener != null) {
			listener.onDialogResult(this, tag, v == leftButton ? 0 : 1);
		}
	}
}
