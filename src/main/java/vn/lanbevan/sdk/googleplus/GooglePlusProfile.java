package vn.lanbevan.sdk.googleplus;

import com.google.gson.Gson;

/**
 * Holder of Google+ profile fields, filled one by one in SdkConnectionHelper.getCurrentProfile, or read
 * from the user info JSON by the string constructor.
 * gender holds "male", "female" or "other".
 */
public class GooglePlusProfile {
	public String name;
	public String displayName;
	public String email;
	public String picture;
	public String link;
	public String gender;
	public String id;
	public String language;
	public GooglePlusProfile() {
	}
	
	public GooglePlusProfile(String jsonString) {
		GooglePlusProfile parsed = new Gson().fromJson(jsonString, GooglePlusProfile.class);
		id = parsed.id;
		name = parsed.name;
		displayName = parsed.displayName;
		link = parsed.link;
		picture = parsed.picture;
		gender = parsed.gender;
		language = parsed.language;
		email = parsed.email;
	}
	
	@Override
	public String toString() {
		return "";
	}
}
