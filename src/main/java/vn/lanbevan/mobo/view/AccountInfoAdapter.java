/*
 * Fills a list widget with one row per ModelAccountTrial. For each position, getView inflates a
 * fresh row and fills in a heading, an ID line and an active/inactive indicator from the account
 * at that position. bold then restyles the ID line as bold, colored HTML. The constructor's list
 * is held as given, so count and items follow whatever that list holds when the widget asks.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelAccountTrial;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;

public class AccountInfoAdapter extends BaseAdapter {

    private List<ModelAccountTrial> accounts;
    private Context context;

    public AccountInfoAdapter(Context context, List<ModelAccountTrial> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    /**
     * Wraps every match of each non-empty text in a font-color and bold tag, then renders the
     * result as HTML. replaceAll treats each text as a regular expression, not a literal. Example:
     * a view holding "MoboID:42" and given "MoboID:42" ends up with that whole string inside the
     * tags, shown bold and colored. Null and empty texts are skipped, but the remaining text is
     * still reparsed as HTML.
     */
    public void bold(TextView tv, String... texts) {
        String finalText = tv.getText().toString();
        for (String text : texts) {
            if (text != null && !text.isEmpty()) {
                String textforGrey = "<font color='#9A9A9A'><b>" + text.toString() + "</b></font>";
                finalText = finalText.replaceAll(text, textforGrey);
            }
        }
        tv.setText(Html.fromHtml(finalText), TextView.BufferType.SPANNABLE);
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
        String temporary = accounts.get(arg0).getTemporary();
        String email = accounts.get(arg0).getEmail();
        // The heading uses the phone when AppUtils accepts it, then a non-empty email. Otherwise
        // it falls back to the temporary value, which may itself be null or empty.
        if (AppUtils.isValidString(phone)) {
            textView.setText(phone);
        } else if (!TextUtils.isEmpty(email)) {
            textView.setText(email);
        } else {
            textView.setText(temporary);
        }
        TextView tvMoboId = (TextView) mView.findViewById(
                ResourceHelper.getIdId("wellcome_message_name"));
        String moboId = "MoboID:" + accounts.get(arg0).getMoboId();
        tvMoboId.setText(moboId);
        bold(tvMoboId, moboId);

        boolean status = accounts.get(arg0).isActive();
        LinearLayout active = (LinearLayout) mView.findViewById(
                ResourceHelper.getIdId("layout_active"));
        LinearLayout unactive = (LinearLayout) mView.findViewById(
                ResourceHelper.getIdId("layout_unactive"));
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
