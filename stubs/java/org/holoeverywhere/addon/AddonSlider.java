/* Stand-in for HoloEverywhere's slider addon (not served by any registry): AddonSliderA puts the activity's content
 * layout into a DrawerLayout with the menu layout as its left drawer, over the content; the slider menu's pages
 * are shown in the content layout's @id/contentView, or in its root if it has none. */
package org.holoeverywhere.addon;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.slider.SliderMenu;

public class AddonSlider {
	public static class AddonSliderA {
		private final Activity mActivity;
		private DrawerLayout mDrawerLayout;
		private SliderMenu mSliderMenu;

		public AddonSliderA(Activity activity) {
			mActivity = activity;
		}

		public SliderMenu obtainDefaultSliderMenu(int menuLayout) {
			if (mSliderMenu == null) {
				ViewGroup root = (ViewGroup) mActivity.findViewById(android.R.id.content);
				View content = root.getChildAt(0);
				root.removeView(content);
				mDrawerLayout = new DrawerLayout(mActivity);
				mDrawerLayout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				View menu = mActivity.getLayoutInflater().inflate(menuLayout, mDrawerLayout, false);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
				if (params.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY)
					params.gravity = Gravity.START;
				mDrawerLayout.addView(menu, params);
				root.addView(mDrawerLayout);

				int id = mActivity.getResources().getIdentifier("contentView", "id", mActivity.getPackageName());
				View pages = id == 0 ? null : content.findViewById(id);
				if (pages == null)
					pages = content;
				if (pages.getId() == View.NO_ID)
					pages.setId(View.generateViewId());
				mSliderMenu = new SliderMenu(mActivity, pages.getId());
			}
			return mSliderMenu;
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
