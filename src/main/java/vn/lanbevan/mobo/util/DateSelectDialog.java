/*
 * Shows a date picker dialog, with layout and title taken from SDK resources. Pressing the confirm
 * button reports the chosen date to the listener as a zero-padded day/month/year string, then
 * dismisses the dialog. The listener must be non-null.
 */
package vn.lanbevan.mobo.util;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import vn.lanbevan.sdk.lib.ResultListener;

public class DateSelectDialog extends Dialog implements View.OnClickListener {
    private ResultListener<String> listener;
    private DatePicker datePicker;
    private Button confirmButton;

    public DateSelectDialog(Context context, ResultListener<String> listener) {
        super(context);
        this.listener = listener;
        setContentView(ResourceHelper.getLayoutId("sdk_mobo_updateuserinfo_datetime"));
        setTitle(context.getString(ResourceHelper.getStringId("LayerUpdateUserInfo_dialog_title")));
        confirmButton = (Button) findViewById(ResourceHelper.getIdId("button1"));
        confirmButton.setOnClickListener(this);

        datePicker = (DatePicker) findViewById(ResourceHelper.getIdId("datePicker1"));
    }


    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // Clearing focus first commits any value still being typed into a picker field before
            // it is read.
            datePicker.clearFocus();
            String nam = String.valueOf(datePicker.getYear());
            String ngay = String.valueOf(datePicker.getDayOfMonth());

            if (datePicker.getDayOfMonth() < 10) {
                ngay = "0" + ngay;
            }

            // DatePicker months start at 0, so 1 is added. Example: 5 March 2001 gives month 2,
            // which becomes "05/03/2001".
            String thang = String.valueOf(datePicker.getMonth() + 1);
            if (datePicker.getMonth() + 1 < 10) {
                thang = "0" + thang;
            }
            String temp = ngay + "/" + thang + "/" + nam;

            Log.w("ngay", temp);
            listener.onSuccess(temp);
            dismiss();
        }

    }


}
