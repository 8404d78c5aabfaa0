/* Stand-in for HoloEverywhere's EditText (not served by any registry): a thin subclass of the framework widget. */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
