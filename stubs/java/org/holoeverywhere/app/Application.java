/* Stand-in for HoloEverywhere's Application (not served by any registry): the framework's Application whose
 * preferences are handed out as HoloEverywhere's SharedPreferences over the framework's store. */
package org.holoeverywhere.app;

import org.holoeverywhere.preference.PreferenceWrapper;
import org.holoeverywhere.preference.SharedPreferences;

public class Application extends android.app.Application {
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return new PreferenceWrapper(super.getSharedPreferences(name, mode));
	}
}
