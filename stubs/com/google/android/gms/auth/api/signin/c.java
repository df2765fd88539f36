package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.b_2;

/** Stand-in for the Google sign-in client (not the real library). */
public class c {
	/** Action of the sign-in Intent. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

	private final GoogleSignInOptions options;

	c(GoogleSignInOptions options) {
		this.options = options;
	}

	/** The Intent that asks the user for an account. */
	public Intent w() {
		return new Intent(ACTION_SIGN_IN).putExtra(a_2.EXTRA_SCOPES, options.d0());
	}

	/** Signs out: the last account is forgotten. */
	public b.a.a.a.f.e<Void> y() {
		// Completes at once and only clears memory; Play services signs out asynchronously.
		a_2.lastAccount = null;
		return new b.a.a.a.f.e<Void>(null, null);
	}

	/** Silent sign-in: succeeds with the last account, fails when there is none. */
	public b.a.a.a.f.e<GoogleSignInAccount> z() {
		if (a_2.lastAccount == null) {
			return new b.a.a.a.f.e<GoogleSignInAccount>(null, new b_2("Sign in required"));
		}
		return new b.a.a.a.f.e<GoogleSignInAccount>(a_2.lastAccount, null);
	}
}
