package com.talvira.vehiclepurifier;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
