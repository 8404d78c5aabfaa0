/* Stand-in for the support library's android.support.v4.widget.DrawerLayout (the served r7 jar lacks it): a
 * framework FrameLayout whose children with a horizontal layout_gravity are drawers laid over the content, shown
 * when opened and gone when closed. No swipe gestures. */
package android.support.v4.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_LOCKED_CLOSED = 1;

	public DrawerLayout(Context context) {
		super(context);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (side(child) != 0)
			child.setVisibility(View.GONE);
	}

	/** A lock only stops the swipe gestures, which this stand-in has none of; drawers start closed. */
	public void setDrawerLockMode(int lockMode) {
	}

	public void openDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		// When no drawer is on that side, this and closeDrawer do nothing, unlike the support
		// library's DrawerLayout, which throws IllegalArgumentException.
		if (drawer != null)
			drawer.setVisibility(View.VISIBLE);
	}

	public void closeDrawer(int gravity) {
		View drawer = findDrawer(gravity);
		if (drawer != null)
			drawer.setVisibility(View.GONE);
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = findDrawer(gravity);
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	private View findDrawer(int gravity) {
		int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		for (int i = 0; i < getChildCount(); i++) {
			if (side(getChildAt(i)) == wanted)
				return getChildAt(i);
		}
		return null;
	}

	private int side(View child) {
		int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
		if (gravity == LayoutParams.UNSPECIFIED_GRAVITY)
			return 0;
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}
}
