/*
 * Stand-in for Dropbox SDK v1's AndroidAuthSession (the SDK is not served by any registry). Sign-in is
 * plain: startAuthentication links the session at once with a generated key pair, which the service
 * (DropboxAPI) then accepts. authenticationSuccessful() then stays true, also after
 * finishAuthentication, until unlink or the next sign-in, since the main screen and its file sources
 * each finish the sign-in when they resume.
 */
package com.dropbox.client2.android;

import java.util.UUID;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private AccessTokenPair mAccessTokenPair;
	private boolean mAuthenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		mAccessTokenPair = new AccessTokenPair(newToken(), newToken());
		DropboxAPI.grant(mAccessTokenPair.key);
		mAuthenticated = true;
	}

	public boolean authenticationSuccessful() {
		return mAuthenticated;
	}

	/** Nothing is left to finish: startAuthentication linked the session. */
	public void finishAuthentication() {
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public void unlink() {
		mAccessTokenPair = null;
		mAuthenticated = false;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
