/*
 * Binds a list of game entries into rows that show an icon, name, rating stars, friends text and
 * an install-state badge, and routes each row tap by that state. getView inflates or recycles a
 * row through a ViewHolder and asks GameListUtils for the rating, friends text and install state
 * against the supplied package list. It then attaches a click handler that either launches the
 * installed app or opens the game's URL. updateData and setImageBaseUrl only replace fields and do
 * not call notifyDataSetChanged, so callers must refresh the list themselves.
 */
package vn.lanbevan.mobo.view.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelGame;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

public class GameListAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<ModelGame> gameList;
	private String imageBaseUrl;
	private List<PackageInfo> installedPackages;
	/**
	 * Reassigned on every getView call and used only within that call.
	 */
	private ViewHolder holder;

	public GameListAdapter(Context context, List<ModelGame> gameList, String imageBaseUrl, List<PackageInfo> installedPackages) {
		super();
		this.context = context;
		this.gameList = gameList;
		this.imageBaseUrl = imageBaseUrl;
		this.installedPackages = installedPackages;

	}
	
	public void updateData(List<ModelGame> gameList, String imageBaseUrl, List<PackageInfo> installedPackages){
		this.gameList = gameList;
		this.imageBaseUrl = imageBaseUrl;
		this.installedPackages = installedPackages;
	}

	public void setImageBaseUrl(String imageBaseUrl) {
		this.imageBaseUrl = imageBaseUrl;
	}

	@Override
	public int getCount() {
		// gameList must be non-null, or this throws.
		return gameList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row view without a ViewHolder tag is treated like a new row and is re-inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("sdk_mobo_gamelist_list_items_portrait"), parent, false);
			// The font is loaded from assets each time a row is inflated.
			Typeface font = Typeface.createFromAsset(MoboSDK.getInstance().getActivity().getAssets(), AppUtils.fontPath);
			holder = new ViewHolder();
			holder.avatar = (ViewFeedImage) convertView.findViewById(ResourceHelper.getIdId("iv_avartar_info"));
			holder.nameText = (TextView) convertView.findViewById(ResourceHelper.getIdId("textView1"));
			holder.nameText.setTypeface(font);
			holder.badge1 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView1"));
			holder.badge2 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView2"));
			holder.badge3 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView3"));
			holder.gameLayout = (LinearLayout) convertView.findViewById(ResourceHelper.getIdId("game_list_layout"));
			holder.friendsText = (TextView) convertView.findViewById(ResourceHelper.getIdId("textView_friends"));
			holder.icon1 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView4_1"));
			holder.icon2 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView5_1"));
			holder.icon3 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView6_1"));
			holder.icon4 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView7_1"));
			holder.icon5 = (ImageView) convertView.findViewById(ResourceHelper.getIdId("imageView8_1"));
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.avatar.setCornerRadius(40);
		// The base URL is joined with a fixed path. For example, base "B" and icon "x.png" give
		// "B/images/games/icon_image/hdpi/x.png", so the base should not end with a slash.
		String imageUrl = imageBaseUrl + "/images/games/icon_image/hdpi/" + gameList.get(position).getIconImage();
		holder.avatar.setImageUrl(imageUrl);

		holder.nameText.setText(gameList.get(position).getName());

		// All badges are hidden first, because a recycled row may still show its previous state.
		holder.badge1.setVisibility(View.GONE);
		holder.badge3.setVisibility(View.GONE);
		holder.badge2.setVisibility(View.GONE);

		// showRating fills the five star views itself, and the friends text is shown only when it
		// returns true.
		Boolean show = GameListUtils.getInstance().showRating(gameList.get(position), holder.icon1, holder.icon2, holder.icon3, holder.icon4, holder.icon5);
		if (show) {
			// A null friends text is shown as empty.
			String fr_text = GameListUtils.getInstance().getFriendsText(gameList.get(position));
			if (fr_text != null) {
				holder.friendsText.setText(fr_text);
			} else
				holder.friendsText.setText("");
		} else {
			holder.friendsText.setText("");
		}

		// State 0 shows badge1, 1 shows badge2, 2 shows badge3, and any other value shows no
		// badge.
		final int installState = GameListUtils.getInstance().checkInstalled(gameList.get(position), installedPackages);
		switch (installState) {
		case 0:
			holder.badge1.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.badge2.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.badge3.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		// A new listener is attached on every bind, capturing this position and state, so a
		// recycled row follows its latest binding.
		holder.gameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only state 1 launches the installed package; every other state opens the game's
				// URL.
				switch (installState) {
				case 0:
					GameListUtils.getInstance().openUrl(gameList.get(position).getUrl());
					break;
				case 1:

					// When no launch intent exists, getLaunchIntentForPackage returns null and
					// starting it fails. The exception is swallowed and the tap does nothing.
					try {
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(gameList.get(position).getPackageName());
						context.startActivity(launchIntent);
					} catch (Exception e) {
					}

					break;
				case 2:
					GameListUtils.getInstance().openUrl(gameList.get(position).getUrl());
					break;
				default:
					GameListUtils.getInstance().openUrl(gameList.get(position).getUrl());
					break;
				}
			}
		});
		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	private static class ViewHolder {
		ViewFeedImage avatar;
		TextView nameText;
		ImageView badge1;
		ImageView badge2;
		ImageView badge3;
		LinearLayout gameLayout;
		TextView friendsText;
		ImageView icon1;
		ImageView icon2;
		ImageView icon3;
		ImageView icon4;
		ImageView icon5;
	}
}
