/* Stand-in for HoloEverywhere's AdapterView (not served by any registry): the type through which its listeners
 * see the adapter view that calls them; the stand-in widgets are framework views and implement it. */
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {
	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
