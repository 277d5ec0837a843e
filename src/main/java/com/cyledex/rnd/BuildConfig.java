package com.cyledex.rnd;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
