package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.b_2;

/** Stand-in for the players client (not the real library). */
public class p {
	public static final String ACTION_SEARCH_PLAYERS = "com.google.android.gms.games.SEARCH_PLAYERS";

	private final GoogleSignInAccount account;

	p(GoogleSignInAccount account) {
		this.account = account;
	}

	/** The current player, made from the signed-in account; it has no icon. */
	public b.a.a.a.f.e<i> c() {
		if (!d.signedIn(account)) {
			return new b.a.a.a.f.e<i>(null, new b_2("Sign in required"));
		}
		// The player id is the account name here; Play Games gives its own player id.
		return new b.a.a.a.f.e<i>(new i(account.f0(), null), null);
	}

	/** The Intent of the player search screen. */
	public b.a.a.a.f.e<Intent> f() {
		return d.screen(account, new Intent(ACTION_SEARCH_PLAYERS));
	}
}
