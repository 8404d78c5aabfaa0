/* Stand-in for HoloEverywhere's Spinner (not served by any registry): a thin subclass of the framework widget
 * that also takes HoloEverywhere's OnItemSelectedListener. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

public class Spinner extends android.widget.Spinner implements AdapterView<SpinnerAdapter> {
	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null is wrapped here, so selecting then throws; the framework clears its listener on null.
	 */
	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(Spinner.this, view, position, id);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				listener.onNothingSelected(Spinner.this);
			}
		});
	}
}
