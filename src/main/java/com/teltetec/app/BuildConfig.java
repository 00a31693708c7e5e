package com.teltetec.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.teltetec.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.327.0";
    public static final int VERSION_CODE = 327;
    public static final boolean DEBUG = false;
    public static final boolean PLAY_RELEASE = true;
    public static final String BILLING_CHANNEL = "play";
}
