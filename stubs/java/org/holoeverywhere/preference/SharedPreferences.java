/* Stand-in for HoloEverywhere's SharedPreferences (not served by any registry): the framework's interface, which
 * the stand-in's activities and application hand out wrapped around the framework's store of the same name. */
package org.holoeverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {
}
