package com.google.android.gms.plus.model.people;

/**
 * Plain stand-in of a Google+ profile, made from the account that standin.SignInAccounts gives: its
 * id, display name and picture. The setting gives no gender, profile page or language.
 */
public final class Person {

	/** Gender code for neither male (0) nor female (1). */
	private static final int GENDER_OTHER = 2;

	public static final class Name {
		private final String formatted;

		Name(String formatted) {
			this.formatted = formatted;
		}

		public String getFormatted() {
			return formatted;
		}
	}

	public static final class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final String displayName;
	private final Image image;

	public Person(String id, String displayName, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.image = new Image(imageUrl);
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Name getName() {
		return new Name(displayName);
	}

	public Image getImage() {
		return image;
	}

	public int getGender() {
		return GENDER_OTHER;
	}

	public String getUrl() {
		return null;
	}

	public String getLanguage() {
		return null;
	}
}
