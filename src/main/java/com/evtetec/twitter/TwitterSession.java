/*
 * Stores login data in one private SharedPreferences file. The token, secret and user name are
 * always written and removed together. getAccessToken rebuilds a twitter4j AccessToken only when
 * both the token and the secret are present, so a pair with one key missing reads as logged out.
 */
package com.evtetec.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the access token (token and secret) and the user name in SharedPreferences, so a login
 * lasts across runs.
 */
public class TwitterSession {
	private static final String PREFS = "twitter_session";
	private static final String TOKEN = "access_token";
	private static final String SECRET = "access_token_secret";
	private static final String USERNAME = "username";

	private final SharedPreferences mPrefs;

	public TwitterSession(Context context) {
		// MODE_PRIVATE limits the file to this app.
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Written synchronously: the caller reports completion right after. */
	public void storeAccessToken(AccessToken accessToken, String username) {
		mPrefs.edit()
				.putString(TOKEN, accessToken.getToken())
				.putString(SECRET, accessToken.getTokenSecret())
				.putString(USERNAME, username)
				.commit();
	}

	public void resetAccessToken() {
		// Removes all three keys in one synchronous commit; afterwards getAccessToken returns null
		// and getUsername returns its default.
		mPrefs.edit().remove(TOKEN).remove(SECRET).remove(USERNAME).commit();
	}

	/** "" when nobody is logged in. */
	public String getUsername() {
		return mPrefs.getString(USERNAME, "");
	}

	/** null when no token is stored. */
	public AccessToken getAccessToken() {
		String token = mPrefs.getString(TOKEN, null);
		String secret = mPrefs.getString(SECRET, null);

		return (token == null || secret == null) ? null : new AccessToken(token, secret);
	}
}
