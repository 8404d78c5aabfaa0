/*
 * Saves and loads a string under the key in the inherited preferences file, logging each value at
 * debug level.
 */
package com.norrezo.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PersistentStringValue extends PersistentValue {

    public PersistentStringValue(String key) {
        super(key);
    }

    /**
     * commit() writes synchronously before the log line runs.
     */
    public void setValue(Context aContext, String aValue) {
        SharedPreferences prefs = SharedPrefs.getPrefs(aContext, mFile);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mKey, aValue);
        editor.commit();
        Log.d("Persistent", "Saved String: " + aValue);
    }

    /**
     * Returns an empty string when nothing has been saved under the key.
     */
    public String getValue(Context aContext) {
        SharedPreferences prefs = SharedPrefs.getPrefs(aContext, mFile);
        String value = prefs.getString(mKey, "");
        Log.d("Persistent", "Loaded String: " + value);
        return value;
    }
}
