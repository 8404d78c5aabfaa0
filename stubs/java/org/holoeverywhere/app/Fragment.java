/* Stand-in for HoloEverywhere's Fragment (not served by any registry): a support-v4 Fragment whose view is made by
 * the overload taking HoloEverywhere's LayoutInflater, with its activity and action bar in HoloEverywhere's types. */
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(LayoutInflater.from(inflater.getContext()), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	public ActionBar getSupportActionBar() {
		return getSupportActivity().getSupportActionBar();
	}
}
