/* Stand-in for HoloEverywhere's GridView (not served by any registry): a thin subclass of the framework widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridView extends android.widget.GridView {
	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
