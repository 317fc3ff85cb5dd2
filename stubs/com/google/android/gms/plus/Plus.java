package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import standin.SignInAccounts;

/**
 * Plain stand-in of Google+ in Play services. Not Google: the signed-in account is the one chosen
 * for this app, and its profile comes from standin.SignInAccounts. Nothing goes to the network.
 */
public final class Plus {

	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class Account {
		private Account() {
		}

		public void clearDefaultAccount(GoogleApiClient client) {
			GoogleApiClient.setDefaultAccount(null);
		}

		public String getAccountName(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected");
			}
			return GoogleApiClient.getDefaultAccount();
		}
	}

	public static final class People {
		private People() {
		}

		/** The signed-in account's profile, or null when the client is not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			SignInAccounts.Google account = SignInAccounts.google();
			if (!client.isConnected() || account == null
					|| !account.accountName.equals(GoogleApiClient.getDefaultAccount())) {
				return null;
			}
			return new Person(account.id, account.displayName, account.pictureUrl);
		}
	}
}
