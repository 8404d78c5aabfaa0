/* Stand-in for HoloEverywhere's LayoutInflater (not served by any registry): a LayoutInflater whose inflating is
 * done by the framework's inflater of the same context, with the short forms this app calls. Layouts name the
 * HoloEverywhere and app widgets by their full class names. */
package org.holoeverywhere;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LayoutInflater extends android.view.LayoutInflater {
	private final android.view.LayoutInflater mInflater;

	protected LayoutInflater(android.view.LayoutInflater inflater, Context context) {
		super(inflater, context);
		mInflater = inflater;
	}

	public static LayoutInflater from(Context context) {
		return new LayoutInflater(android.view.LayoutInflater.from(context), context);
	}

	public static View inflate(Context context, int layout) {
		return from(context).inflate(layout);
	}

	public static View inflate(Context context, int layout, ViewGroup root, boolean attachToRoot) {
		return from(context).inflate(layout, root, attachToRoot);
	}

	/** The real library looks widgets of registered packages up by short tag names; here layouts name them in full. */
	public static void registerPackage(String packageName) {
	}

	public View inflate(int layout) {
		return inflate(layout, null);
	}

	@Override
	public View inflate(int layout, ViewGroup root, boolean attachToRoot) {
		return mInflater.inflate(layout, root, attachToRoot);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(mInflater.cloneInContext(newContext), newContext);
	}
}
