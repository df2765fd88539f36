package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.b_2;

import java.util.Arrays;

/**
 * Stand-in for the Google sign-in entry point (not the real library). The last signed-in account
 * is kept in memory; the sign-in result Intent names the chosen account.
 */
public final class a_2 {
	/** Extra of the sign-in Intent and its result: the scopes asked for. */
	public static final String EXTRA_SCOPES = "scopes";

	static GoogleSignInAccount lastAccount = null;

	private a_2() {
	}

	/** The client for these options. */
	public static c a(Activity activity, GoogleSignInOptions options) {
		return new c(options);
	}

	/** The last signed-in account, or null. */
	public static GoogleSignInAccount c(Context context) {
		return lastAccount;
	}

	/** The sign-in result: the account named by the result Intent, which becomes the last one. */
	public static b.a.a.a.f.e<GoogleSignInAccount> d(Intent data) {
		String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (name == null) {
			return new b.a.a.a.f.e<GoogleSignInAccount>(null, new b_2("No account was chosen"));
		}
		String[] scopes = data.getStringArrayExtra(EXTRA_SCOPES);
		lastAccount = new GoogleSignInAccount(name, scopes == null ? new String[0] : scopes);
		return new b.a.a.a.f.e<GoogleSignInAccount>(lastAccount, null);
	}

	/** Whether the account was granted every one of the scopes. */
	public static boolean e(GoogleSignInAccount account, String[] scopes) {
		// A null account throws NullPointerException here, where Play services answers false.
		return account.grantedScopes.containsAll(Arrays.asList(scopes));
	}
}
