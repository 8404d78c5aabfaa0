/*
 * Keeps the text as it was set in mFullText. On the first draw after the text, width or line limit
 * changes, it lays the text out with StaticLayout. If the text needs more than mMaxLines lines,
 * the view shows a shortened copy ending in the ellipsis. mStale asks for this recalculation, and
 * mEllipsizing stops the view's own setText from replacing the full text.
 */
package com.norrezo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends its text with "…" when it needs more than maxLines lines (the framework's
 * ellipsize only works on a single line).
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";

	// No initializers: TextView's constructor calls setText and setMaxLines before they would run.
	private CharSequence mFullText;
	/**
	 * Stays 0 until setMaxLines is called, and 0 turns ellipsizing off.
	 */
	private int mMaxLines;
	private boolean mStale;
	private boolean mEllipsizing;

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		mMaxLines = maxLines;
		mStale = true;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		if (!mEllipsizing) {
			mFullText = text;
			mStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStale) {
			mStale = false;
			// Done in onDraw because the width is final by then. The setText inside only
			// invalidates again, and mStale is already false, so it does not loop.
			ellipsize();
		}
		super.onDraw(canvas);
	}

	private void ellipsize() {
		// The width available for text inside the compound paddings; it is 0 before the first
		// layout, and then nothing is done.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (mFullText == null || mMaxLines <= 0 || width <= 0) {
			return;
		}
		CharSequence shown = mFullText;
		Layout layout = createLayout(mFullText, width);
		if (layout.getLineCount() > mMaxLines) {
			String text = mFullText.toString().substring(0, layout.getLineEnd(mMaxLines - 1)).trim();
			while (text.length() > 0 && createLayout(text + ELLIPSIS, width).getLineCount() > mMaxLines) {
				text = text.substring(0, text.length() - 1).trim();
			}
			shown = text + ELLIPSIS;
		}
		// Compared as strings, so an unchanged result does not call setText and cause another
		// layout.
		if (!shown.toString().equals(getText().toString())) {
			mEllipsizing = true;
			setText(shown);
			mEllipsizing = false;
		}
	}

	private Layout createLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}
}
