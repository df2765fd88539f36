package com.google.android.gms.games;

/** Stand-in for the snapshots client (not the real library); the game saves no snapshot. */
public class q {
	q() {
	}
}
