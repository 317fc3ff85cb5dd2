/*
 * Binds ModelCountryCode entries to rows that show a flag image loaded from a URL, the country
 * name and the dialing code. getView inflates a row only when no recycled view is passed in. It
 * caches the row's three child views in a ViewHolder stored as the row's tag, and rebinds every
 * field on each call so recycled rows never keep another country's data.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelCountryCode;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

public class CountryCodeAdapter extends BaseAdapter {

    private List<ModelCountryCode> countries;
    private Context context;

    public CountryCodeAdapter(Context context, List<ModelCountryCode> countries) {
        this.countries = countries;
        this.context = context;
    }

    /**
     * Swaps the backing list without notifying the list widget. Call notifyDataSetChanged
     * afterwards so the rows redraw against the new size and contents.
     */
    public void setCountries(List<ModelCountryCode> list) {
        this.countries = list;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        if (convertView == null) {
            // Inflates against the parent to get its layout params, but with attachToRoot false,
            // because the list attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(
                    "sdk_mobo_select_country_code_list_item"), arg2, false);

            ViewHolder holder = new ViewHolder();
            holder.flagView = (ViewFeedImage) convertView.findViewById(
                    ResourceHelper.getIdId("img_contry_avatar_me"));
            holder.codeView = (TextView) convertView.findViewById(
                    ResourceHelper.getIdId("tv_select_country_item_code"));
            holder.nameView = (TextView) convertView.findViewById(
                    ResourceHelper.getIdId("tv_select_country_item_name"));
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        ModelCountryCode curCountry = countries.get(position);

        holder.flagView.setImageUrl(curCountry.getCountryFlag());
        holder.nameView.setText(curCountry.getCountryName());
        // A country code of 84 is shown as "(+84)".
        holder.codeView.setText("(+" + curCountry.getCountryCode() + ")");

        return convertView;
    }

    private class ViewHolder {
        ViewFeedImage flagView;
        TextView nameView;
        TextView codeView;
    }
}
