/*
 * Loads a native library once, when the class is first initialised, and records whether that
 * worked; the native queries about the processor architecture can only be answered when it did.
 */
package com.pelvaro.util;

import app.logging2.Logger2;

public class CPUFeatureHelper {

    static {
        Logger2.debug("CPUFeatureHelper", "Loading ctxcpufeatureshelper library");
        boolean loaded;
        try {
            // On Android the name resolves to libcpufeatureshelper.so in the app's native library
            // directory.
            System.loadLibrary("cpufeatureshelper");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger2.debug("CPUFeatureHelper", "cpufeatureshelper library not found: native code is not used");
            loaded = false;
        }
        // The final field is assigned once from a local, because assigning it in both the try and
        // the catch block would not compile.
        LOADED = loaded;
    }

    private static final boolean LOADED;

    /** Whether the native library answers; without it no native path is taken and the queries below are not asked. */
    public static boolean isLoaded() {
        return LOADED;
    }


    /**
     * Calling any of these without the library loaded throws UnsatisfiedLinkError.
     */
    public static native boolean isMIPS();
    public static native boolean isX64();
    public static native boolean isX86();
    public static native boolean isARM();
    public static native boolean isARM64();
    public static native boolean isARMv7();
    public static native boolean isARMv7Neon();
}
