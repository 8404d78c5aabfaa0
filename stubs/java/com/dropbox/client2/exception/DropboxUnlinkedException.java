/* Stand-in for Dropbox SDK v1's DropboxUnlinkedException (the SDK is not served by any registry): a call made while the session is not linked. */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("The session is not linked to an account");
	}
}
