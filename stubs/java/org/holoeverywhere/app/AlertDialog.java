/* Stand-in for HoloEverywhere's AlertDialog (not served by any registry): the framework's AlertDialog and its
 * Builder. */
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
