/*
 * Stores a boolean as 1 or 0 through the inherited integer preference; reading returns true for
 * any stored value above 0, so a missing key reads as false.
 */
package com.norrezo.commons;

import android.content.Context;

public class PersistentBooleanValue extends PersistentIntegerValue {

    public PersistentBooleanValue(String key) {
        super(key);
    }

    public void set(Context context, boolean bool) {
        if (bool) {
            setValue(context, 1);
        } else {
            setValue(context, 0);
        }
    }

    public boolean get(Context context) {
        return (getValue(context) > 0);
    }
}
