package com.calvitro.ok;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
