/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry). Registration
 * gives an id made from an install id kept in the app's preferences, so it is stable for the install;
 * messages reach the app through the GCM receiver stand-in (com.google.android.gcm.GCMBroadcastReceiver).
 */
package com.google.android.gms.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The registration id of this install; the sender ids do not change it. */
	public String register(String... senderIds) {
		SharedPreferences prefs = mContext.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String installId = prefs.getString("install_id", null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.edit().putString("install_id", installId).commit();
		}
		return "gcm-" + installId;
	}

	/** The message_type extra of a received message; a plain message is "gcm". */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
