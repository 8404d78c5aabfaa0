/*
 * Keeps an int under a key in the preferences file chosen by PersistentValue, and caches the last
 * value read or written in mValue.
 */
package com.norrezo.commons;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentIntegerValue extends PersistentValue {
    public static final int DEFAULT_VALUE = 0;

    public int mValue;
    public int mDefaultValue = DEFAULT_VALUE;
    public boolean isInit = false;
    public boolean shouldCommit = true;

    public PersistentIntegerValue(String key) {
        super(key);
    }

    public void setCommit(boolean shouldCommit) {
        this.shouldCommit = shouldCommit;
    }

    /**
     * With shouldCommit false, only the in-memory mValue changes and nothing is written, and the
     * next getValue replaces mValue with the stored value.
     */
    public void setValue(Context aContext, int aValue) {
        if (!shouldCommit) {
            mValue = aValue;
        } else {
            SharedPreferences prefs = SharedPrefs.getPrefs(aContext, mFile);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(mKey, aValue);
            editor.commit();
            mValue = aValue;
        }
    }

    /**
     * Reads the stored int on every call, returning 0 when the key is absent.
     */
    public int getValue(Context aContext) {
        SharedPreferences prefs = SharedPrefs.getPrefs(aContext, mFile);
        int value = prefs.getInt(mKey, DEFAULT_VALUE);
        if (!isInit) {
            isInit = true;
        }
        mValue = value;
        return mValue;
    }

    public void increment(Context aContext) {
        int value = getValue(aContext);
        setValue(aContext, value + 1);
    }

    /**
     * Reads, then writes the sum: for example, a stored 4 with bulkQuantity 3 writes 7. Java int
     * addition wraps past Integer.MAX_VALUE.
     */
    public void increment(Context aContext, int bulkQuantity) {
        int value = getValue(aContext);
        setValue(aContext, value + bulkQuantity);
    }

    public void decrement(Context aContext) {
        int value = getValue(aContext);
        setValue(aContext, value - 1);
    }
}
