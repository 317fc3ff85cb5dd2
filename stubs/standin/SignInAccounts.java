package standin;

/**
 * The setting of the sign-in stand-ins (Facebook in com.facebook, Google in com.google.android.gms):
 * the account each one signs in with. A run or a test gives it; while none is given, a sign-in ends
 * as if the user backed out of it. Nothing goes to the network.
 */
public final class SignInAccounts {

	/** The Facebook user: the access token that a login hands out, and the profile that Graph /me answers for it. */
	public static final class Facebook {
		public final String token;
		public final String id;
		public final String name;

		Facebook(String token, String id, String name) {
			this.token = token;
			this.id = id;
			this.name = name;
		}
	}

	/** The Google account on the device: its name (e-mail), the OAuth token it gets, and its Google+ profile. */
	public static final class Google {
		public final String accountName;
		public final String token;
		public final String id;
		public final String displayName;
		public final String pictureUrl;

		Google(String accountName, String token, String id, String displayName, String pictureUrl) {
			this.accountName = accountName;
			this.token = token;
			this.id = id;
			this.displayName = displayName;
			this.pictureUrl = pictureUrl;
		}
	}

	private static volatile Facebook facebook;
	private static volatile Google google;

	private SignInAccounts() {
	}

	/** Null arguments mean no Facebook user: a login is then cancelled. */
	public static void setFacebook(String token, String id, String name) {
		facebook = token == null ? null : new Facebook(token, id, name);
	}

	/** Null arguments mean no Google account on the device: the account picker is then cancelled. */
	public static void setGoogle(String accountName, String token, String id, String displayName,
			String pictureUrl) {
		google = accountName == null ? null : new Google(accountName, token, id, displayName, pictureUrl);
	}

	public static Facebook facebook() {
		return facebook;
	}

	public static Google google() {
		return google;
	}
}
