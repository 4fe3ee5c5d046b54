package com.altarel.RealPlayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
