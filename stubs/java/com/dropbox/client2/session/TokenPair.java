/* Stand-in for Dropbox SDK v1's TokenPair (the SDK is not served by any registry): a key and its secret. */
package com.dropbox.client2.session;

public class TokenPair {
	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
