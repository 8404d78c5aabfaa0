/*
 * Caches one SharedPreferences per file name in a static map, opened in private mode on first
 * request, and declares the remain-logged-in flag.
 */
package com.norrezo.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SharedPrefs {

    public static HashMap<String, SharedPreferences> mPrefs = new HashMap<>();

    public static SharedPreferences getPrefs(Context context, String file) {
        // Later calls for the same file reuse the cached instance, whatever context is passed.
        if (!mPrefs.containsKey(file)) {
            mPrefs.put(file, context.getSharedPreferences(file, Context.MODE_PRIVATE));
        }
        return mPrefs.get(file);
    }

    public static final String KEY_LOGGED_IN = "KEY_LOGGED_IN";
    public static PersistentBooleanValue sRemainLoggedIn = new PersistentBooleanValue(KEY_LOGGED_IN);

}
