/* Stand-in for HoloEverywhere's ExpandableListView (not served by any registry): a thin subclass of the framework widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ExpandableListView extends android.widget.ExpandableListView {
	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
