/*
 * Applies a typeface loaded from assets to spanned text, both while measuring and while drawing.
 * Typefaces are cached in a static map keyed by asset name and shared by all spans, so a font file
 * is loaded at most once.
 */
package com.norrezo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets text in a font from the app's assets, e.g. new TypefaceSpan(this, "Helvetica.ttf") on a
 * title. Each font file is loaded once.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	private Typeface mTypeface;

	public TypefaceSpan(Context context, String fontAssetName) {
		// Locked so that two threads creating spans for the same font still load it only once.
		synchronized (sTypefaces) {
			mTypeface = sTypefaces.get(fontAssetName);
			if (mTypeface == null) {
				mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontAssetName);
				sTypefaces.put(fontAssetName, mTypeface);
			}
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private void apply(TextPaint paint) {
		paint.setTypeface(mTypeface);
		// Adds subpixel positioning to the paint's existing flags and leaves the others as they
		// were.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
