/* Stand-in for HoloEverywhere's Activity (not served by any registry): a support-v4 FragmentActivity that applies
 * ThemeManager's default theme, hands out the support ActionBar over the framework's action bar, HoloEverywhere's
 * LayoutInflater and SharedPreferences, and the slider addon (whose menu the home button opens and closes). */
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.addon.AddonSlider;
import org.holoeverywhere.preference.PreferenceWrapper;
import org.holoeverywhere.preference.SharedPreferences;

public class Activity extends FragmentActivity {
	private AddonSlider.AddonSliderA mSlider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme = ThemeManager.getDefaultThemeResource();
		if (theme != 0)
			setTheme(theme);
		super.onCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(this);
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return new PreferenceWrapper(super.getSharedPreferences(name, mode));
	}

	/** The per-activity part of an addon named in the class's @Addons; the stand-in has the slider only. */
	public Object addon(Class<?> addon) {
		if (mSlider == null)
			mSlider = new AddonSlider.AddonSliderA(this);
		return mSlider;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mSlider != null && mSlider.getDrawerLayout() != null) {
			mSlider.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
