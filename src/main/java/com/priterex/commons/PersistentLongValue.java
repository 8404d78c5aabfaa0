/*
 * Reads and writes one long under mKey in the preferences file mFile; both fields are inherited
 * from PersistentValue.
 */
package com.priterex.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrezo.commons.PersistentValue;
import com.norrezo.commons.SharedPrefs;

/**
 * A long kept in the shared preferences file of the com.norrezo.commons values (e.g. a time in
 * milliseconds). A missing key reads as 0.
 */
public class PersistentLongValue extends PersistentValue {

	public PersistentLongValue(String key) {
		super(key);
	}

	public void setValue(Context aContext, long aValue) {
		SharedPreferences prefs = SharedPrefs.getPrefs(aContext, mFile);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(mKey, aValue);
		// commit writes synchronously, so the value is stored by the time setValue returns, at the
		// cost of blocking the calling thread.
		editor.commit();
	}

	public long getValue(Context aContext) {
		SharedPreferences prefs = SharedPrefs.getPrefs(aContext, mFile);
		return prefs.getLong(mKey, 0L);
	}
}
