/* Stand-in for Dropbox SDK v1's AppKeyPair (the SDK is not served by any registry): the app's key and secret. */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
