/* Stand-in for the support library's android.support.v7.widget.PopupMenu (not served by any registry): a thin
 * subclass of the framework's PopupMenu. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Unlike the support library's PopupMenu, this extends the framework PopupMenu.
 */
public class PopupMenu extends android.widget.PopupMenu {
	public PopupMenu(Context context, View anchor) {
		super(context, anchor);
	}
}
