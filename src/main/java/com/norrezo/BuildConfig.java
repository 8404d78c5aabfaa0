package com.norrezo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
