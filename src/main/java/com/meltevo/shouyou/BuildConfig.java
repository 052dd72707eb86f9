package com.meltevo.shouyou;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
