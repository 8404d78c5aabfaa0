/* Stand-in for HoloEverywhere's ThemeManager (not served by any registry): theme flags mapped to style resources;
 * org.holoeverywhere.app.Activity applies the style mapped to the default flags when it is created. */
package org.holoeverywhere;

import java.util.HashMap;
import java.util.Map;

public final class ThemeManager {
	public static final int DARK = 1;
	public static final int LIGHT = 2;
	public static final int MIXED = 4;
	public static final int FULLSCREEN = 16;

	private static final Map<Integer, Integer> sThemes = new HashMap<Integer, Integer>();
	private static int sDefaultTheme;

	private ThemeManager() {
	}

	public static void setDefaultTheme(int theme) {
		sDefaultTheme = theme;
	}

	/** Adds modifier flags (such as FULLSCREEN) to the default theme. */
	public static void modify(int mod) {
		sDefaultTheme |= mod;
	}

	public static void map(int theme, int styleRes) {
		sThemes.put(theme, styleRes);
	}

	/** The style mapped to the default theme flags, or 0 if none is. */
	public static int getDefaultThemeResource() {
		Integer res = sThemes.get(sDefaultTheme);
		return res == null ? 0 : res;
	}
}
