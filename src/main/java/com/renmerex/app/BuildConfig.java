package com.renmerex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renmerex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";

    // Push-уведомления через RuStore Push SDK.
    public static final boolean PUSH_CONFIGURED = true;
    public static final String PUSH_PROVIDER = "rustore";
    public static final String RUSTORE_PUSH_PROJECT_ID = "YOUR_RUSTORE_PUSH_PROJECT_ID";
}
