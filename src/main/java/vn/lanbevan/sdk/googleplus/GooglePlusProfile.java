package vn.lanbevan.sdk.googleplus;

/**
 * Holder of Google+ profile fields, filled one by one in SdkConnectionHelper.getCurrentProfile.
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
		id = ((GooglePlusProfile) null).id;
		name = ((GooglePlusProfile) null).name;
		displayName = ((GooglePlusProfile) null).displayName;
		link = ((GooglePlusProfile) null).link;
		picture = ((GooglePlusProfile) null).picture;
		gender = ((GooglePlusProfile) null).gender;
		language = ((GooglePlusProfile) null).language;
		email = ((GooglePlusProfile) null).email;
	}
	
	@Override
	public String toString() {
		return "";
	}
}
