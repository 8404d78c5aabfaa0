/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (not served by any registry): the receiver
 * of com.google.android.c2dm.intent.RECEIVE/REGISTRATION hands the intent, with its action and extras,
 * to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent.getAction());
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		service.putExtras(intent);
		context.startService(service);
	}
}
