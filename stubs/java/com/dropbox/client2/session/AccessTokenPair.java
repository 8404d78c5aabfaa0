/* Stand-in for Dropbox SDK v1's AccessTokenPair (the SDK is not served by any registry): the key pair of a linked account. */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
