/* Stand-in for HoloEverywhere's ProgressBar (not served by any registry): a thin subclass of the framework widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
