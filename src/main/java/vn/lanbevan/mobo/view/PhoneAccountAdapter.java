/*
 * Lists ModelAuthorizeDevice accounts, one row each, using the same row layout as
 * AccountInfoAdapter. Each row shows the phone as the heading, a "MoboID: " line with the ID, and
 * one of two active/inactive indicators. getView ignores the recycled view and inflates a fresh
 * row on each call, and the constructor's list is read live for counts and items.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.util.ResourceHelper;

public class PhoneAccountAdapter extends BaseAdapter {

    private List<ModelAuthorizeDevice> accounts;
    private Context context;

    public PhoneAccountAdapter(Context context, List<ModelAuthorizeDevice> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int arg0) {
        return accounts.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(
                ResourceHelper.getLayoutId("sdk_mobo_sign_on_list_item"), null);
        TextView textView = (TextView) mView.findViewById(
                ResourceHelper.getIdId("well_come_text_header"));
        String phone = accounts.get(arg0).getPhone();
        // The phone is shown as is, with no fallback when it is null or empty.
        textView.setText(phone);

        TextView tvMoboId = (TextView) mView.findViewById(
                ResourceHelper.getIdId("wellcome_message_name"));
        // Unlike the ID line in AccountInfoAdapter, this one keeps a space after the colon and is
        // not restyled.
        String moboId = "MoboID: " + accounts.get(arg0).getMoboId();
        tvMoboId.setText(moboId);

        boolean status = accounts.get(arg0).isActive();
        LinearLayout active = (LinearLayout) mView.findViewById(
                ResourceHelper.getIdId("layout_active"));
        LinearLayout unactive = (LinearLayout) mView.findViewById(
                ResourceHelper.getIdId("layout_unactive"));
        // Exactly one of the two indicator layouts is visible per row, chosen by isActive.
        if (status == true) {
            active.setVisibility(View.VISIBLE);
            unactive.setVisibility(View.GONE);
        } else {
            active.setVisibility(View.GONE);
            unactive.setVisibility(View.VISIBLE);
        }

        return mView;
    }
}
