package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for the Play Games entry point (not the real library): it hands out the clients. */
public final class d {
	/** The Play Games scope a sign-in asks for. */
	public static final String d_3 = "games_lite";

	private d() {
	}

	/** The achievements client of the account. */
	public static a_2 a(Activity activity, GoogleSignInAccount account) {
		return new a_2(account);
	}

	/** The leaderboards client of the account. */
	public static h b(Activity activity, GoogleSignInAccount account) {
		return new h(account);
	}

	/** The players client of the account. */
	public static p c(Activity activity, GoogleSignInAccount account) {
		return new p(account);
	}

	/** The snapshots client of the account. */
	public static q d(Activity activity, GoogleSignInAccount account) {
		return new q();
	}

	/** Whether the account is still the signed-in one: the clients of a signed-out account fail. */
	static boolean signedIn(GoogleSignInAccount account) {
		return account != null && account == com.google.android.gms.auth.api.signin.a_2.c(null);
	}

	/** A task with the Intent of a Play Games screen, failed when the account is not signed in. */
	static b.a.a.a.f.e<android.content.Intent> screen(GoogleSignInAccount account, android.content.Intent intent) {
		if (!signedIn(account)) {
			return new b.a.a.a.f.e<android.content.Intent>(null, new com.google.android.gms.common.api.b_2("Sign in required"));
		}
		return new b.a.a.a.f.e<android.content.Intent>(intent, null);
	}
}
