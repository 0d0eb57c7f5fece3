package com.cymeza.vikings;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cymeza.vikings";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "6.7.8.1114";
    public static final int VERSION_CODE = 1567801114;
}
