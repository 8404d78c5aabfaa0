/* Stand-in for Crashlytics (not served by any registry): nothing is reported; calls only go to the log. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
	}

	public static void log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, throwable);
	}
}
