package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the sign-in options (not the real library): the scopes a sign-in asks for. */
public class GoogleSignInOptions {
	/** The options of a plain games sign-in, asking for no extra scope. */
	public static final GoogleSignInOptions b = new GoogleSignInOptions(new String[0]);

	private final String[] scopes;

	private GoogleSignInOptions(String[] scopes) {
		this.scopes = scopes;
	}

	/** The scopes asked for. */
	public String[] d0() {
		return scopes.clone();
	}

	/** Builder of options. */
	public static class a_2 {
		private final List<String> scopes;

		public a_2(GoogleSignInOptions base) {
			scopes = new ArrayList<String>(Arrays.asList(base.scopes));
		}

		/** Asks for one more scope. */
		public a_2 d(String scope) {
			if (!scopes.contains(scope)) {
				scopes.add(scope);
			}
			return this;
		}

		public GoogleSignInOptions a() {
			return new GoogleSignInOptions(scopes.toArray(new String[0]));
		}
	}
}
