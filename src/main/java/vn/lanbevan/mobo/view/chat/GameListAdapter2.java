/*
 * Lays out a game list two games per row: row i shows game 2i on the left and game 2i+1 on the
 * right. getView reuses the ViewHolder kept in a recycled row's tag, or inflates a row and looks
 * up the views for both halves. It then stores the holder in a shared field that bindLeftItem and
 * bindRightItem read. Each half builds its icon URL from baseUrl, lets GameListUtils fill the
 * friend avatars and text, and picks a badge and a click action from GameListUtils.checkInstalled
 * against installedPackages. setData and setBaseUrl only replace fields and do not call
 * notifyDataSetChanged.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelGame;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

/**
 * Item clicks are handled by anonymous listeners attached while binding each half, not by this
 * class's onClick.
 */
public class GameListAdapter2 extends BaseAdapter implements
		View.OnClickListener {

	private Context context;
	private List<ModelGame> games;
	/**
	 * Holds the row currently being bound. getView must set it before calling the bind methods,
	 * which read no other reference.
	 */
	private ViewHolder holder;
	/**
	 * Passed to checkInstalled for each game to decide its badge and click action.
	 */
	private List<PackageInfo> installedPackages;
	/**
	 * Prefix for every icon URL. The fixed icon path and the game's icon name are appended to it.
	 */
	private String baseUrl;

	public GameListAdapter2(Context context, List<ModelGame> games,
			String baseUrl, List<PackageInfo> installedPackages) {
		super();
		this.context = context;
		this.games = games;
		this.baseUrl = baseUrl;
		this.installedPackages = installedPackages;
	}

	/**
	 * Binds the right half of a row. With an odd list this position can equal games.size(). For
	 * example, 5 games give 3 rows, and row 2 binds position 5, which is hidden and made
	 * unclickable.
	 */
	private void bindRightItem(final int position) {
		if (position < games.size()) {
			// Restores visibility first, because a recycled row may have had its right half hidden
			// for an odd last slot.
			holder.rightIcon.setVisibility(View.VISIBLE);
			holder.rightTitle.setVisibility(View.VISIBLE);
			holder.rightBadge1.setVisibility(View.VISIBLE);
			holder.rightBadge3.setVisibility(View.VISIBLE);
			holder.rightBadge2.setVisibility(View.VISIBLE);
			holder.rightFriendAvatar1.setVisibility(View.VISIBLE);
			holder.rightFriendAvatar2.setVisibility(View.VISIBLE);
			holder.rightFriendAvatar3.setVisibility(View.VISIBLE);
			holder.rightFriendAvatar4.setVisibility(View.VISIBLE);
			holder.rightFriendAvatar5.setVisibility(View.VISIBLE);
			holder.rightFriends.setVisibility(View.VISIBLE);
			holder.rightBadge1.setVisibility(View.VISIBLE);
			holder.rightBadge2.setVisibility(View.VISIBLE);

			holder.rightLayout.setClickable(true);
			holder.rightIcon.setCornerRadius(40);
			holder.rightIcon.setImageUrl(baseUrl + "/images/games/icon_image/hdpi/"
					+ games.get(position).getIconImage());
			holder.rightTitle.setText(games.get(position).getName());

			// All badges are hidden here so that only the one chosen by the install state below
			// shows.
			holder.rightBadge1.setVisibility(View.GONE);
			holder.rightBadge3.setVisibility(View.GONE);
			holder.rightBadge2.setVisibility(View.GONE);

			// showRating gets the five avatar views. The friends text is set when it returns true
			// and cleared otherwise, so a recycled row never keeps an earlier game's text.
			if (GameListUtils.getInstance().showRating(games.get(position),
					holder.rightFriendAvatar1, holder.rightFriendAvatar2,
					holder.rightFriendAvatar3, holder.rightFriendAvatar4,
					holder.rightFriendAvatar5)) {
				String friends = GameListUtils.getInstance().getFriendsText(
						games.get(position));
				if (friends != null) {
					holder.rightFriends.setText(friends);
				} else {
					holder.rightFriends.setText("");
				}
			} else {
				holder.rightFriends.setText("");
			}

			// Kept final so the click listener uses the state read at bind time. A state of 0
			// shows badge 1 and opens the game URL. A state of 1 shows badge 2 and launches the
			// installed app. A state of 2 shows badge 3 and opens the URL. Any other value shows
			// no badge and opens the URL.
			final int installState = GameListUtils.getInstance().checkInstalled(
					games.get(position), installedPackages);

			switch (installState) {
			case 0:
				holder.rightBadge1.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.rightBadge2.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.rightBadge3.setVisibility(View.VISIBLE);
				break;
			}

			// Each bind sets a new listener, replacing the one left on a recycled layout.
			holder.rightLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (installState) {
					case 0:
						GameListUtils.getInstance().openUrl(
								games.get(position).getUrl());
						break;
					case 1:// open
						// Any exception from looking up or starting the launch intent is caught
						// and ignored, so the tap then does nothing.
						try {
							Intent LaunchIntent = context
									.getPackageManager()
									.getLaunchIntentForPackage(
											games.get(position)
													.getPackageName());
							context.startActivity(LaunchIntent);
						} catch (Exception e) {
						}

						break;
					case 2:
						GameListUtils.getInstance().openUrl(
								games.get(position).getUrl());
						break;
					default:
						GameListUtils.getInstance().openUrl(
								games.get(position).getUrl());
						break;
					}
				}
			});
		} else {
			// An empty right slot becomes unclickable and its icon, title, badges, avatars and
			// friends text are hidden.
			holder.rightLayout.setClickable(false);
			holder.rightIcon.setVisibility(View.GONE);
			holder.rightTitle.setVisibility(View.GONE);
			holder.rightBadge1.setVisibility(View.GONE);
			holder.rightBadge3.setVisibility(View.GONE);
			holder.rightFriendAvatar1.setVisibility(View.GONE);
			holder.rightFriendAvatar2.setVisibility(View.GONE);
			holder.rightFriendAvatar3.setVisibility(View.GONE);
			holder.rightFriendAvatar4.setVisibility(View.GONE);
			holder.rightFriendAvatar5.setVisibility(View.GONE);
			holder.rightFriends.setVisibility(View.GONE);
			holder.rightBadge1.setVisibility(View.GONE);
			holder.rightBadge2.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the left half. For rows below getCount this position is always in range: with 5 games,
	 * row 2 binds position 4.
	 */
	private void bindLeftItem(final int position) {
		if (position < games.size()) {
			holder.leftIcon.setCornerRadius(40);
			String url = baseUrl + "/images/games/icon_image/hdpi/"
					+ games.get(position).getIconImage();

			holder.leftIcon.setImageUrl(url);
			holder.leftTitle.setText(games.get(position).getName());

			// Hides every badge so that only the one matching the install state becomes visible.
			holder.leftBadge1.setVisibility(View.GONE);
			holder.leftBadge3.setVisibility(View.GONE);
			holder.leftBadge2.setVisibility(View.GONE);

			if (GameListUtils.getInstance().showRating(games.get(position),
					holder.leftFriendAvatar1, holder.leftFriendAvatar2,
					holder.leftFriendAvatar3, holder.leftFriendAvatar4,
					holder.leftFriendAvatar5)) {
				String friends = GameListUtils.getInstance().getFriendsText(
						games.get(position));
				if (friends != null) {
					holder.leftFriends.setText(friends);
				} else {
					holder.leftFriends.setText("");
				}
			} else {
				holder.leftFriends.setText("");
			}

			// Uses the same state-to-badge and state-to-action mapping as the right half.
			final int installState = GameListUtils.getInstance().checkInstalled(
					games.get(position), installedPackages);

			switch (installState) {
			case 0:
				holder.leftBadge1.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.leftBadge2.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.leftBadge3.setVisibility(View.VISIBLE);
				break;
			}

			holder.leftLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					switch (installState) {
					case 0:
						GameListUtils.getInstance().openUrl(
								games.get(position).getUrl());
						break;
					case 1:// open
						try {
							Intent LaunchIntent = context
									.getPackageManager()
									.getLaunchIntentForPackage(
											games.get(position)
													.getPackageName());
							context.startActivity(LaunchIntent);
						} catch (Exception e) {
						}

						break;
					case 2:
						GameListUtils.getInstance().openUrl(
								games.get(position).getUrl());
						break;
					default:
						GameListUtils.getInstance().openUrl(
								games.get(position).getUrl());
						break;
					}
				}
			});
		} else {
			// Hides the icon, title and badges when the position is past the list.
			holder.leftIcon.setVisibility(View.GONE);
			holder.leftTitle.setVisibility(View.GONE);
			holder.leftBadge1.setVisibility(View.GONE);
			holder.leftBadge3.setVisibility(View.GONE);
			holder.leftBadge2.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces all three inputs at once; the caller refreshes the list view.
	 */
	public void setData(List<ModelGame> games, String baseUrl,
			List<PackageInfo> installedPackages) {
		this.games = games;
		this.baseUrl = baseUrl;
		this.installedPackages = installedPackages;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public int getCount() {
		// Rounds half the list size up: 4 games give 2 rows, 5 give 3 rows, and an empty list
		// gives 0.
		if (games.size() % 2 == 0) {
			return games.size() / 2;
		}
		return games.size() / 2 + 1;
	}

	@Override
	public Object getItem(int arg0) {
		// Rows hold two games, so callers must work from positions rather than from this item.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// The row index is used as its id.
		return arg0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		// A view with a tag is a recycled row whose lookups are already cached.
		if (view != null && view.getTag() != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			// Passing the parent with attachToRoot false gives correct layout params and leaves
			// attaching to the list view.
			view = LayoutInflater.from(context).inflate(
					ResourceHelper.getLayoutId("sdk_mobo_gamelist_list_items"),
					parent, false);

			// Created only for newly inflated rows and applied to both titles.
			Typeface typeface = Typeface.createFromAsset(MoboSDK.getInstance()
					.getActivity().getAssets(), AppUtils.fontPath);

			holder = new ViewHolder();
			holder.leftIcon = (ViewFeedImage) view
					.findViewById(ResourceHelper.getIdId("iv_avartar_info"));
			holder.leftTitle = ((TextView) view.findViewById(ResourceHelper
					.getIdId("textView1")));
			holder.leftTitle.setTypeface(typeface);
			holder.leftBadge1 = ((ImageView) view.findViewById(ResourceHelper
					.getIdId("imageView1")));
			holder.leftBadge2 = ((ImageView) view.findViewById(ResourceHelper
					.getIdId("imageView2")));
			holder.leftBadge3 = ((ImageView) view.findViewById(ResourceHelper
					.getIdId("imageView3")));
			holder.leftLayout = ((RelativeLayout) view
					.findViewById(ResourceHelper.getIdId("game_list_layout_1")));
			holder.leftFriends = ((TextView) view
					.findViewById(ResourceHelper
							.getIdId("textView_friends")));
			holder.leftFriendAvatar1 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView4_1")));
			holder.leftFriendAvatar2 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView5_1")));
			holder.leftFriendAvatar3 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView6_1")));
			holder.leftFriendAvatar4 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView7_1")));
			holder.leftFriendAvatar5 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView8_1")));

			holder.rightIcon = (ViewFeedImage) view
					.findViewById(ResourceHelper
							.getIdId("iv_avartar_info_1"));
			holder.rightTitle = ((TextView) view.findViewById(ResourceHelper
					.getIdId("textView1_1")));
			holder.rightTitle.setTypeface(typeface);
			holder.rightBadge1 = ((ImageView) view
					.findViewById(ResourceHelper.getIdId("imageView1_1")));
			holder.rightBadge2 = ((ImageView) view
					.findViewById(ResourceHelper.getIdId("imageView2_1")));
			holder.rightBadge3 = ((ImageView) view
					.findViewById(ResourceHelper.getIdId("imageView3_1")));
			holder.rightLayout = ((RelativeLayout) view
					.findViewById(ResourceHelper.getIdId("game_list_layout_2")));
			holder.rightFriends = ((TextView) view
					.findViewById(ResourceHelper
							.getIdId("textView_friends_1")));
			holder.rightFriendAvatar1 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView4_1_1")));
			holder.rightFriendAvatar2 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView5_1_1")));
			holder.rightFriendAvatar3 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView6_1_1")));
			holder.rightFriendAvatar4 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView7_1_1")));
			holder.rightFriendAvatar5 = ((ImageView) view
					.findViewById(ResourceHelper
							.getIdId("imageView8_1_1")));

			// Storing the holder lets recycled rows skip every lookup above.
			view.setTag(holder);
		}

		// Maps the row to its two game positions: row 3 binds games 6 and 7.
		int rightIndex = index * 2 + 1;

		bindLeftItem(index * 2);
		bindRightItem(rightIndex);
		return view;
	}

	/**
	 * Caches the looked-up views of both halves of one row.
	 */
	private static class ViewHolder {

		ViewFeedImage leftIcon;
		TextView leftTitle;
		ImageView leftBadge1;
		ImageView leftBadge2;
		ImageView leftBadge3;
		TextView leftFriends;
		ImageView leftFriendAvatar1;
		ImageView leftFriendAvatar2;
		ImageView leftFriendAvatar3;
		ImageView leftFriendAvatar4;
		ImageView leftFriendAvatar5;
		RelativeLayout leftLayout;

		ViewFeedImage rightIcon;
		TextView rightTitle;
		ImageView rightBadge1;
		ImageView rightBadge2;
		ImageView rightBadge3;
		TextView rightFriends;
		RelativeLayout rightLayout;
		ImageView rightFriendAvatar1;
		ImageView rightFriendAvatar2;
		ImageView rightFriendAvatar3;
		ImageView rightFriendAvatar4;
		ImageView rightFriendAvatar5;
	}

	/**
	 * Required by the interface but does nothing, since each half has its own listener.
	 */
	@Override
	public void onClick(View arg0) {
	}
}
