/*
 * Helper singleton for the game list screens. It classifies a game as not installed, installed, or
 * installed with a newer version by matching package names and comparing dotted version strings.
 * It also builds the mutual-friends caption from the session state and the game's friend data,
 * paints five star views from a numeric rating string, and opens URLs through an ACTION_VIEW
 * intent started from the SDK activity. checkInstalled depends on isVersionNewer, while the other
 * methods stand alone and read UI strings and drawables through ResourceHelper at call time.
 */
package vn.lanbevan.mobo.view.chat;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import vn.lanbevan.mobo.common.SdkLogger;
import vn.lanbevan.mobo.model.ModelGame;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.chat.core.ChatItem;
import vn.lanbevan.mobo.util.ResourceHelper;

public class GameListUtils {
    private final String TAG = "GameListUtils";
    /**
     * Created lazily by getInstance on first use, and every caller then shares that one object.
     */
    private static GameListUtils instance;

    public static GameListUtils getInstance() {
        if (instance == null)
            instance = new GameListUtils();
        return instance;
    }

    /**
     * Scans the package list for the first entry whose packageName equals the game's, and that
     * match decides the result, so later duplicates are ignored. For example, installed
     * versionName 1.2 with game version 1.3 gives 2, versionName 1.3 gives 1, and no match or an
     * empty list gives 0.
     */
    public int checkInstalled(ModelGame game, List<PackageInfo> listPackage) {
        // 0: Chưa cài game, 1: Đã cài game và không update, 2: Đã cài game và có update
        int returnType = 0;
        // 1: Đã có trong list
        Boolean isExisted = false;
        // 1: Có phiên bản mới
        Boolean isNewVersion = false;
        for (int i = 0; i < listPackage.size(); i++) {
            PackageInfo p = listPackage.get(i);
            if (p.packageName.equals(game.getPackageName())) {
                isExisted = true;
                // If either version is empty or null, or has a non-numeric part, isVersionNewer
                // returns false, so such a game counts as installed with no update (1).
                isNewVersion = getInstance().isVersionNewer(p.versionName, game.getVersion());
                returnType = isNewVersion ? 2 : 1;
                break;
            }
        }
        return returnType;
    }

    /**
     * Signed-out users see the download figure followed by the mutual-friends suffix. Signed-in
     * users see the first friend's name, then the play-with-you suffix when the total is 1 or
     * less. When the total is above 1 they see the "and" text, the total minus one and the
     * mutual-friends suffix, so a total of 4 gives the name, "and", 3. With no usable friend data
     * a fixed string is used instead.
     */
    public String getFriendsText(ModelGame game) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!UserSession.getInstance().isActive()) {
            stringBuilder.append(game.getDownload());
            stringBuilder.append(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_gamelist_mutual_friends")));
        } else {
            // The total must be non-empty and digits-only before parseInt sees it, and the items
            // list needs at least one entry because its first element supplies the name.
            if (game.getMutualFriends() != null && !TextUtils.isEmpty(game.getMutualFriends().getTotal()) && TextUtils.isDigitsOnly(game.getMutualFriends().getTotal()) && !game.getMutualFriends().getItems().isEmpty()) {
                stringBuilder.append(game.getMutualFriends().getItems().get(0).getFullName());
                int numFriends = Integer.parseInt(game.getMutualFriends().getTotal());
                if (numFriends > 1) {
                    stringBuilder.append(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_gamelist_and")));
                    numFriends = numFriends - 1;
                    stringBuilder.append(String.valueOf(numFriends));
                    stringBuilder.append(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_gamelist_mutual_friends")));
                } else {
                    stringBuilder.append(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_gamelist_play_with_you")));
                }
            } else {
                stringBuilder.append(MoboSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("sdk_mobo_gamelist_friend_play_with_you_no_friend")));
                // line breaks are stripped from this text
                if (stringBuilder.toString().contains("\n")) {
                    return stringBuilder.toString().replace("\n", "");
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * When the rate is empty, all five stars are hidden and the method returns false. Otherwise it
     * returns true. A rate that is not a number throws inside the try before any star image is
     * set, which leaves the stars as they were.
     */
    public boolean showRating(ModelGame game, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5) {
        String rate = game.getRate();
        boolean showRating = false;
        if (!TextUtils.isEmpty(rate)) {
            showRating = true;
            try {
                Float rating = Float.parseFloat(rate);
                int starActive = ResourceHelper.getDrawableId("m_2_main_3_chat_ico_group_rating_2_active");//(m_2_main_3_chat_ico_group_rating_2_active)
                int starNor = ResourceHelper.getDrawableId("m_2_main_3_chat_ico_group_rating_2_nor");//(m_2_main_3_chat_ico_group_rating_2_nor)
                int starHalf = ResourceHelper.getDrawableId("m_2_main_3_chat_ico_group_rating_2_active1_2");//(m_2_main_3_chat_ico_group_rating_2_active1_2)
                //reset stars
                star1.setImageResource(starNor);
                star2.setImageResource(starNor);
                star3.setImageResource(starNor);
                star4.setImageResource(starNor);
                star5.setImageResource(starNor);
                //rating
                if (rating < 0.5) {
                    //do nothing
                } else if (rating < 1.0) {
                    star1.setImageResource(starHalf);
                } else if (rating < 1.5) {
                    star1.setImageResource(starActive);
                } else if (rating < 2.0) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starHalf);
                } else if (rating < 2.5) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                } else if (rating < 3.0) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                    star3.setImageResource(starHalf);
                } else if (rating < 3.5) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                    star3.setImageResource(starActive);
                } else if (rating < 4.0) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                    star3.setImageResource(starActive);
                    star4.setImageResource(starHalf);
                } else if (rating < 4.5) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                    star3.setImageResource(starActive);
                    star4.setImageResource(starActive);
                } else if (rating < 5.0) {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                    star3.setImageResource(starActive);
                    star4.setImageResource(starActive);
                    star5.setImageResource(starHalf);
                } else {
                    star1.setImageResource(starActive);
                    star2.setImageResource(starActive);
                    star3.setImageResource(starActive);
                    star4.setImageResource(starActive);
                    star5.setImageResource(starActive);
                }
                showRating = true;
            } catch (Exception e) {

            }
        } else {
            star1.setVisibility(View.GONE);
            star2.setVisibility(View.GONE);
            star3.setVisibility(View.GONE);
            star4.setVisibility(View.GONE);
            star5.setVisibility(View.GONE);
            showRating = false;
        }
        return showRating;
    }

    /**
     * Null or empty URLs are ignored. The intent opens in a new task, and any failure, such as no
     * app handling the URI, is logged rather than thrown.
     */
    public void openUrl(String url) {
        try {
            if (url != null && !url.equals("")) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MoboSDK.getInstance().getActivity().startActivity(openIntent);
            }
        } catch (Exception e) {
            SdkLogger.getInstance().error(TAG, "gotoWebView Error: " + e.getMessage());
        }
    }

    /**
     * Splits both strings on dots and compares the shared parts numerically from left to right,
     * and the first differing part decides. For example, 1.2 against 1.2.1 gives true, while
     * installed 1.10 against online 1.9 gives false because 10 beats 9 as numbers. Any part that
     * is not an integer makes the result false.
     */
    public Boolean isVersionNewer(String versionInstalled, String versionOnline) {
        if (versionInstalled != null && versionOnline != null && !versionInstalled.equals("") && !versionOnline.equals("")) {
            String[] installed = versionInstalled.split("\\.");
            String[] online = versionOnline.split("\\.");
            int iLen = installed.length;
            int oLen = online.length;
            // compare the parts both versions have, then the number of parts
            int len = iLen < oLen ? iLen : oLen;
            try {
                for (int i = 0; i < len; i++) {
                    if (Integer.parseInt(online[i]) > Integer.parseInt(installed[i])) {
                        return true;
                    } else {
                        if (Integer.parseInt(online[i]) < Integer.parseInt(installed[i])) {
                            return false;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                return false;
            }
            // With all shared parts equal, 2.0 against 2.0 gives false and 2.0 against 2.0.0 gives
            // true.
            return iLen < oLen;
        }

        // Null or empty input on either side is treated as not newer.
        return false;
    }
}
