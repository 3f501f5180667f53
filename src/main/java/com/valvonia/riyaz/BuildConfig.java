package com.valvonia.riyaz;

public final class BuildConfig {
    public static final String APP_TITLE = "Valvonia Riyaz";
    public static final String APPLICATION_ID = "com.example.riyaz.premium";
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "1.4.31";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "direct";
    public static final boolean PLAY_STORE = false;
    public static final String VERIFY_URL = "";
    public static final String BILLING_EDITION = "riyaz-studio";
    public static final String FIXED_TRADITION = "hindustani";
    public static final boolean NATIVE_PREVIEW = false;
}
