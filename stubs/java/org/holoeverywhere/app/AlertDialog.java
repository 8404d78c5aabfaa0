/* Stand-in for HoloEverywhere's AlertDialog (not served by any registry): its Builder, the framework's AlertDialog
 * Builder. */
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog {
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
