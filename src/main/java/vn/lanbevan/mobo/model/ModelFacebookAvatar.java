/*
 * Holds an avatar URL and a silhouette flag; without SerializedName, Gson matches the JSON keys
 * url and silhouette by field name.
 */
package vn.lanbevan.mobo.model;

public class ModelFacebookAvatar {
	private String url;
	private boolean silhouette;

	public String getUrl() {
		return this.url;
	}

	public String toString() {
		return "ModelFacebookAvatar [url=" + url + ", is_silhouette="
				+ silhouette + "]";
	}
}
