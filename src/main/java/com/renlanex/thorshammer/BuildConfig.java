package com.renlanex.thorshammer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
