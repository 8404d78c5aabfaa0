/* Stand-in for HoloEverywhere's Button (not served by any registry): a thin subclass of the framework widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
