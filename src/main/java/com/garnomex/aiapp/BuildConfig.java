package com.garnomex.aiapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garnomex.aiapp.p01bc26c1fc2b";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pack";
    public static final int VERSION_CODE = 20000;
    public static final String VERSION_NAME = "2.0.0";
    public static final String CAPSULE_ASSET_ROOT = "ai-app";
}
