package com.google.android.gms.auth.api.signin;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a signed-in Google account (not the real library): the account name the sign-in
 * result carried and the scopes it was granted. No server is asked, so no server auth code exists.
 */
public class GoogleSignInAccount {
	private final String name;
	final List<String> grantedScopes;

	GoogleSignInAccount(String name, String[] scopes) {
		this.name = name;
		this.grantedScopes = Arrays.asList(scopes);
	}

	/** The account id. */
	public String f0() {
		return name;
	}

	/** The server auth code: none without a server. */
	public String j0() {
		// Always null here, unlike Play services when a server code was requested.
		return null;
	}
}
