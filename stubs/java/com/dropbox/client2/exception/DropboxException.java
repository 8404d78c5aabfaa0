/* Stand-in for Dropbox SDK v1's DropboxException (the SDK is not served by any registry): a failed Dropbox call. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
