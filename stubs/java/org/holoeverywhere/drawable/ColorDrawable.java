/* Stand-in for HoloEverywhere's ColorDrawable (not served by any registry): a thin subclass of the framework's. */
package org.holoeverywhere.drawable;

public class ColorDrawable extends android.graphics.drawable.ColorDrawable {
	public ColorDrawable(int color) {
		super(color);
	}
}
