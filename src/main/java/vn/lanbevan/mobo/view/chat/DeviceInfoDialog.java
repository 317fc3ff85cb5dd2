/*
 * Shows a given text in a title-less dialog with a transparent background and copies that text to
 * the clipboard when it is tapped. The close icon is hidden and the dialog is cancelable, so it is
 * dismissed by back or an outside tap.
 */
package vn.lanbevan.mobo.view.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.ResourceHelper;

public class DeviceInfoDialog extends Dialog implements View.OnClickListener {

	private String content;

	private ImageView closeImage;
	private TextView headerText, contentText;

	public DeviceInfoDialog(Context context, String content) {
		super(context);
		this.content = content;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(ResourceHelper.getLayoutId("sdk_mobo_show_device_info"));
		setCancelable(true);

		closeImage = (ImageView) findViewById(ResourceHelper.getIdId("header_account_close_imageview"));
		headerText = (TextView) findViewById(ResourceHelper.getIdId("well_come_text_header"));
		headerText.setText("");
		contentText = (TextView) findViewById(ResourceHelper.getIdId("tv_content"));
		
		closeImage.setVisibility(View.GONE);
		contentText.setOnClickListener(this);
		// The text is both shown here and kept in the content field, which is what gets copied.
		contentText.setText(content);
	}

	@Override
	public void onClick(View v) {
		if (v == contentText) {
			try {
				ClipboardManager clipboard = (ClipboardManager) MoboSDK.getInstance().getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Uses the text-only android.text.ClipboardManager API.
				clipboard.setText(content);      

				// Any failure while copying or showing the toast is swallowed, so the tap then
				// does nothing visible.
				Toast.makeText(MoboSDK.getInstance().getActivity(), "đã coppy vào bộ nhớ tạm", 3000).show();
			} catch (Exception e) {
				
			}
		}

	}
}
