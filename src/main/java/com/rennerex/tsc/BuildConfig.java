package com.rennerex.tsc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
