package com.valvirel.android.alphamixr;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
