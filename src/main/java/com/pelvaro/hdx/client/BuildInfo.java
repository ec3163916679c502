package com.pelvaro.hdx.client;

/** Build facts that the engine reports: the build number sent in the init response, the build date of its modules. */
public final class BuildInfo {
    private static final int BUILD_NUMBER = 1;
    /** Form MM/dd/yyyy:HH:mm:ss; empty means "unknown", and module dates then take the current time. */
    private static final String BUILD_DATE = "";

    private BuildInfo() {
    }

    public static int getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static String getBuildDate() {
        return BUILD_DATE;
    }
}
