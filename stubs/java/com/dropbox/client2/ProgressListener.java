/* Stand-in for Dropbox SDK v1's ProgressListener (the SDK is not served by any registry): told how many bytes of a transfer are done. */
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
