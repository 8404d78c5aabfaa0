/* Stand-in for HoloEverywhere's SliderMenu (not served by any registry): the pages of the slider; the page added is
 * shown in the slider's content. */
package org.holoeverywhere.slider;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public class SliderMenu {
	public static final int[] BLUE = { android.R.color.holo_blue_dark, android.R.color.holo_blue_light };

	private final Activity mActivity;
	private final int mContainerId;

	public SliderMenu(Activity activity, int containerId) {
		mActivity = activity;
		mContainerId = containerId;
	}

	/** Adds a page with its label and colours and shows it. */
	public void add(int label, Class<? extends Fragment> fragmentClass, int[] colors) {
		mActivity.getSupportFragmentManager().beginTransaction()
				.replace(mContainerId, Fragment.instantiate(mActivity, fragmentClass.getName())).commit();
	}
}
