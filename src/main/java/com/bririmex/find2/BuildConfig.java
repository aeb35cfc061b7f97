package com.bririmex.find2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
