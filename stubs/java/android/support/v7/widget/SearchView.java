/* Stand-in for the support library's android.support.v7.widget.SearchView (not served by any registry): a thin
 * subclass of the framework's SearchView, usable as a menu item's action view class. */
package android.support.v7.widget;

import android.content.Context;

/**
 * Unlike the support library's SearchView, this extends the framework SearchView, so its listener
 * is the framework's.
 */
public class SearchView extends android.widget.SearchView {
	public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
	}

	public SearchView(Context context) {
		super(context);
	}
}
