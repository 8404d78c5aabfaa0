/* Stand-in for HoloEverywhere's BaseExpandableListAdapter (not served by any registry): a thin subclass of the
 * framework adapter. */
package org.holoeverywhere.widget;

public abstract class BaseExpandableListAdapter extends android.widget.BaseExpandableListAdapter {
}
