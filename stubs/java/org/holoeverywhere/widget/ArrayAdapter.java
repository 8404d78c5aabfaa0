/* Stand-in for HoloEverywhere's ArrayAdapter (not served by any registry): a thin subclass of the framework adapter. */
package org.holoeverywhere.widget;

import android.content.Context;

import java.util.List;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
	public ArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}
