package com.pelbevio.ukrtv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
