/*
 * Shows a list of phone accounts in an Android list view. Each row is built from one layout and
 * then reused, with a holder that keeps its icon, country-code and phone views. Each row shows the
 * account's icon URL, its prefix written as "(+prefix)", and its phone number.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.LayerInputPhone.PhoneAccount;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

public class AccountAdapter extends BaseAdapter {
	private ArrayList<PhoneAccount> accounts;
	private Context mContext;

	public AccountAdapter(Context context, ArrayList<PhoneAccount> accounts) {
		this.accounts = accounts;
		mContext = context;
	}

	/**
	 * Returns "-1" for a position at or past the end instead of throwing. A negative position
	 * still reaches get() and throws.
	 */
	public String getMoboIdAt(int position) {
		return position < accounts.size() ? accounts.get(position).getMoboID()
				: "-1";
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position is its id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only a new row is inflated and given a holder. A recycled row already carries its holder
		// in its tag, so the view lookups are skipped.
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(
					ResourceHelper
							.getLayoutId("sdk_mobo_dialog_multiaccount_list_item"),
					parent, false);
			holder = new ViewHolder();
			holder.icon = (ViewFeedImage) convertView
					.findViewById(ResourceHelper.getIdId("img_contry_avatar"));
			holder.prefixText = (TextView) convertView
					.findViewById(ResourceHelper.getIdId("tv_select_country_code"));
			holder.phoneText = (TextView) convertView
					.findViewById(ResourceHelper.getIdId("tv_phone_number"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PhoneAccount account = accounts.get(position);
		holder.icon.setImageUrl(account.getIcon());
		// A prefix of 84 is shown as "(+84)".
		holder.prefixText.setText("(+" + account.getPrefix() + ")");
		holder.phoneText.setText(account.getPhone());
		return convertView;
	}

	private static class ViewHolder {
		ViewFeedImage icon;
		TextView prefixText;
		TextView phoneText;
	}
}
