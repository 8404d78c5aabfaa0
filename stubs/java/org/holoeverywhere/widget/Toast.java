/* Stand-in for HoloEverywhere's Toast (not served by any registry): makeText makes the framework's Toast and
 * wraps it. */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast {
	public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

	private final android.widget.Toast mToast;

	private Toast(android.widget.Toast toast) {
		mToast = toast;
	}

	/**
	 * Lacks the resource-id makeText and cancel of HoloEverywhere's Toast.
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return new Toast(android.widget.Toast.makeText(context, text, duration));
	}

	public void show() {
		mToast.show();
	}
}
