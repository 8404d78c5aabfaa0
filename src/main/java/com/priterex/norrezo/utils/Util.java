/*
 * Shows a one-button alert with or without a title; both public methods build the same dialog
 * through showAlert.
 */
package com.priterex.norrezo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Simple alerts with an OK button. They may be called from a worker thread (push messages reach
 * the notification listener there), so the dialog is always shown on the main thread.
 */
public class Util {

	public static void displayAlertWithTitle(Context context, String message, String title, boolean cancelable) {
		showAlert(context, message, title, cancelable);
	}

	public static void displayAlertNoTitle(Context context, String message, boolean cancelable) {
		showAlert(context, message, null, cancelable);
	}

	private static void showAlert(final Context context, final String message, final String title, final boolean cancelable) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (title != null) {
					builder.setTitle(title);
				}
				builder.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			// Off the main thread the dialog is posted to the main looper and shown later, so the
			// call returns before the dialog appears.
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
