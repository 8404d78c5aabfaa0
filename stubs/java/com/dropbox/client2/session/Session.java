/* Stand-in for Dropbox SDK v1's Session (the SDK is not served by any registry): what DropboxAPI asks of its session. */
package com.dropbox.client2.session;

public interface Session {

	/** The access a session asks for: the whole account. */
	enum AccessType {
		DROPBOX
	}

	boolean isLinked();

	AccessTokenPair getAccessTokenPair();
}
