/* Stand-in for BugSense's BugSenseHandler (not served by any registry): nothing is reported; exceptions only go to the log. */
package com.bugsense.trace;

import java.util.HashMap;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSense";

	/**
	 * Installs no uncaught-exception handler, unlike BugSense's, which sets one up to report
	 * crashes.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void setLogging(String tag) {
	}

	public static void sendException(Exception exception) {
		Log.w(TAG, exception);
	}

	public static void addCrashExtraMap(HashMap<String, String> extras) {
	}

	public static void flush(Context context) {
	}
}
