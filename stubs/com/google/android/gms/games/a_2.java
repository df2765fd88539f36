package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for the achievements client (not the real library). */
public class a_2 {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private final GoogleSignInAccount account;

	a_2(GoogleSignInAccount account) {
		this.account = account;
	}

	/** The Intent of the achievements screen. */
	public b.a.a.a.f.e<Intent> d() {
		return d.screen(account, new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}
}
