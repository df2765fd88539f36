package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for the leaderboards client (not the real library). */
public class h {
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

	private final GoogleSignInAccount account;

	h(GoogleSignInAccount account) {
		this.account = account;
	}

	/** The Intent of one leaderboard's screen. */
	public b.a.a.a.f.e<Intent> a(String leaderboardId) {
		return d.screen(account, new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
	}

	/** The Intent of the screen of all leaderboards. */
	public b.a.a.a.f.e<Intent> b() {
		return d.screen(account, new Intent(ACTION_SHOW_LEADERBOARDS));
	}
}
