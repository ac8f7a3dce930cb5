package de.gardatro.uwe.ddp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.example.ddp";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 5;
    public final static String VERSION_NAME = "1.4";
}
