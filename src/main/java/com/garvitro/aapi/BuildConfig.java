package com.garvitro.aapi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
