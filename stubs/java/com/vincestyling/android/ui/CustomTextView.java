/* Stand-in for vince-styling's CustomTextView (not served by any registry): a thin subclass of the framework's TextView, which does the work. */
package com.vincestyling.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
