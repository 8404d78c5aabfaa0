/*
 * Base for persisted values: it holds the preferences file name, which defaults to
 * DEFAULT_FILE_NAME, and the key.
 */
package com.norrezo.commons;

public abstract class PersistentValue {

    public static final String DEFAULT_FILE_NAME = "NORREZO_DEFAULT_FILE_NAME";
    public String mFile = DEFAULT_FILE_NAME;
    public String mKey = null;

    public PersistentValue(String key) {
        mKey = key;
    }
}
