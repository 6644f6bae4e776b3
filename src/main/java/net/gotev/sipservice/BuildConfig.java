package net.gotev.sipservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.gotev.sipservice";
    public static final String TARGET_PKG = "com.welsafen.magis.mysecretphone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mysecretphone";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0";
}
