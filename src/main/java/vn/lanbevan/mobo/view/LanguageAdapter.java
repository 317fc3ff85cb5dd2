/*
 * Backs a two-row language picker. Names come from string resources and flags from drawable
 * resources, paired by index, and a parallel array marks which rows draw as selected. The field
 * initializers read the names through MoboSDK's activity, so that activity must be set before this
 * adapter is created. getView inflates a new row on each call and colors it by its selected flag.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.ResourceHelper;

public class LanguageAdapter extends BaseAdapter {

    Context context;
    String[] languageNames = {
            MoboSDK.getInstance().getActivity().getString(
                    ResourceHelper.getStringId("layeraccount_account_setting_language_vn")),
            MoboSDK.getInstance().getActivity().getString(
                    ResourceHelper.getStringId("layeraccount_account_setting_language_eng"))};
    int[] languageFlags = {ResourceHelper.getDrawableId("sdk_mobo_ico_account_lang_1_vi"),
            ResourceHelper.getDrawableId("sdk_mobo_ico_account_lang_2_en")};
    Boolean[] languageSelected = {true, false};

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets only the given row and leaves the others unchanged, so callers must clear the old
     * choice themselves. An index of 2 or more is ignored and a negative one throws. A null ok is
     * stored, then throws when getView unboxes it.
     */
    public void setLanguageChecked(int index, Boolean ok) {
        if (index < languageSelected.length) {
            languageSelected[index] = ok;
        }
    }

    /**
     * Returns null for an index of 2 or more; a negative index throws.
     */
    public String getLanguageName(int index) {
        String result = null;
        if (index < languageNames.length) {
            result = languageNames[index];
        }
        return result;
    }

    @Override
    public int getCount() {
        return languageNames.length;
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the row's flag drawable id, boxed as an Integer, not its name.
        return languageFlags[arg0];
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
                ResourceHelper.getLayoutId("sdk_mobo_list_country_item"), null);
        ImageView img = (ImageView) mView.findViewById(
                ResourceHelper.getIdId("img_country_avatar_item"));
        TextView textView = (TextView) mView.findViewById(
                ResourceHelper.getIdId("well_come_text_header"));
        ImageView imgSelcect = (ImageView) mView.findViewById(
                ResourceHelper.getIdId("img_select_status"));

        img.setImageResource(languageFlags[arg0]);
        textView.setText(languageNames[arg0]);
        if (languageSelected[arg0]) {
            imgSelcect.setVisibility(View.VISIBLE);
            textView.setTextColor(Color.parseColor("#47890B"));
        } else {
            imgSelcect.setVisibility(View.GONE);
            textView.setTextColor(Color.parseColor("#505050"));
        }

        return mView;
    }
}
