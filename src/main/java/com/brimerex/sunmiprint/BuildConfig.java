package com.brimerex.sunmiprint;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brimerex.sunmiprint";
    public static final String VERSION_NAME = "1.0.29934317";
    public static final int VERSION_CODE = 29934317;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APP_URL = "https://pos-host.example";
    public static final String UPDATE_URL = "https://pos-host.example/android/app-version.json";
}
