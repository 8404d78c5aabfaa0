/* Stand-in for HoloEverywhere's HoloEverywhere settings class (not served by any registry): the settings this app
 * sets. The stand-in's preferences are always the framework's own store, whichever PREFERENCE_IMPL is set. */
package org.holoeverywhere;

public final class HoloEverywhere {
	public enum PreferenceImpl {
		JSON
	}

	public static boolean DEBUG = false;
	public static PreferenceImpl PREFERENCE_IMPL;

	private HoloEverywhere() {
	}
}
