/*
 * Stand-in for the GCM client library's GCMRegistrar (not served by any registry): registration stores,
 * at once, the id the Play services stand-in gives this install.
 */
package com.google.android.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public final class GCMRegistrar {
	private static final String PREFS = "gcm_stand_in";
	private static final String REG_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** Every device here supports GCM. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is not checked. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = GoogleCloudMessaging.getInstance(context).register(senderIds);
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REG_ID, regId).commit();
	}

	/** The stored id, or "" before register. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REG_ID, "");
	}
}
