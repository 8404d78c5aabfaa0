/* Stand-in for HoloEverywhere's ListView (not served by any registry): a thin subclass of the framework widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
