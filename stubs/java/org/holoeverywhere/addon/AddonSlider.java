/* Stand-in for HoloEverywhere's slider addon (not served by any registry): AddonSliderA puts the activity's content
 * layout into a DrawerLayout with the menu layout as its left drawer, over the content; the slider menu's pages
 * are shown in the content layout's @id/contentView. */
package org.holoeverywhere.addon;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.slider.SliderMenu;

public class AddonSlider {
	public static class AddonSliderA {
		private final Activity mActivity;
		private DrawerLayout mDrawerLayout;

		public AddonSliderA(Activity activity) {
			mActivity = activity;
		}

		public SliderMenu obtainDefaultSliderMenu(int menuLayout) {
			ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
			View content = root.getChildAt(0);
			root.removeView(content);
			mDrawerLayout = new DrawerLayout(mActivity);
			mDrawerLayout.addView(content);
			mDrawerLayout.addView(mActivity.getLayoutInflater().inflate(menuLayout, mDrawerLayout, false));
			root.addView(mDrawerLayout);
			return new SliderMenu(mActivity,
					mActivity.getResources().getIdentifier("contentView", "id", mActivity.getPackageName()));
		}

		public DrawerLayout getDrawerLayout() {
			return mDrawerLayout;
		}

		/** Opens the menu if it is closed, else closes it. */
		public void toggle() {
			if (mDrawerLayout.isDrawerOpen(Gravity.START))
				mDrawerLayout.closeDrawer(Gravity.START);
			else
				mDrawerLayout.openDrawer(Gravity.START);
		}
	}
}
