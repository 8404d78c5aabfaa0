/* Stand-in for the support library's android.support.v7.app.ActionBar (not served by any registry): forwards the
 * calls this app makes to the framework's action bar, which the activity's theme provides. */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * This is concrete and built around a framework action bar, unlike the support library's
 * ActionBar, an abstract class the app gets from its activity.
 */
public class ActionBar {
	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final android.app.ActionBar mActionBar;

	public ActionBar(android.app.ActionBar actionBar) {
		mActionBar = actionBar;
	}

	public void show() {
		mActionBar.show();
	}

	public void hide() {
		mActionBar.hide();
	}

	public void setDisplayOptions(int options) {
		mActionBar.setDisplayOptions(options);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		mActionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		mActionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		mActionBar.setHomeButtonEnabled(enabled);
	}

	public void setIcon(int resId) {
		mActionBar.setIcon(resId);
	}

	public void setBackgroundDrawable(Drawable d) {
		mActionBar.setBackgroundDrawable(d);
	}

	public void setSplitBackgroundDrawable(Drawable d) {
		mActionBar.setSplitBackgroundDrawable(d);
	}

	public void setCustomView(View view) {
		mActionBar.setCustomView(view);
	}

	public void setSubtitle(CharSequence subtitle) {
		mActionBar.setSubtitle(subtitle);
	}
}
