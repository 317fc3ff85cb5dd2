/*
 * Gson model of one game listing: identity, display data, store and launch fields, and a nested
 * mutual_friends object parsed into GameItemList. Rate, download, version and created date are
 * kept as the strings sent. Only some fields have getters; id, identifier, urlScheme and
 * createdDate appear only in toString within this class.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vn.lanbevan.mobo.sdk.chat.core.ChatItem;

public class ModelGame {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("icon_image")
    private String iconImage;
    @SerializedName("url")
    private String url;
    @SerializedName("download")
    private String download;
    @SerializedName("rate")
    private String rate;
    @SerializedName("version")
    private String version;
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("url_scheme")
    private String urlScheme;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("created_date")
    private String createdDate;
    /**
     * This is parsed from a nested object, so it stays null when the reply has no mutual_friends
     * key.
     */
    @SerializedName("mutual_friends")
    private GameItemList mutualFriends;

    public ModelGame() {
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRate() {
        return rate;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public GameItemList getMutualFriends() {
        return mutualFriends;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getDownload() {
        return download;
    }

    /**
     * Leaves out rate, download and the mutual friends.
     */
    @Override
    public String toString() {
        return "ModelGame [id=" + id + ", name=" + name + ", iconImage="
                + iconImage + ", url=" + url + ", version=" + version
                + ", identifier=" + identifier + ", urlScheme=" + urlScheme
                + ", packageName=" + packageName + ", createdDate="
                + createdDate + "]";
    }

    /**
     * Holds the total as a string and the friend entries as ChatItem objects, in the order of the
     * JSON items array.
     */
    public class GameItemList {
        @SerializedName("total")
        private String total;
        @SerializedName("items")
        private List<ChatItem> items;

        public String getTotal() {
            return total;
        }

        public List<ChatItem> getItems() {
            return items;
        }
    }

}
