package com.welteza.deviceinfo;

/** Build constants (written plainly; the Maven build has no generator for them). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welteza.deviceinfo";
}
