package com.pelvaro.cck;

/**
 * Entry point of the crypto kit: loads its native library (cck.so) and holds the trace switch
 * that the JCE and JSSE classes check before logging.
 */
public final class CCK {
    private static volatile boolean traces;
    private static volatile boolean libraryLoaded;

    private CCK() {
    }

    /** Loads the native library once; returns false where it is not present. */
    public static synchronized boolean loadLibraryCCKAll() {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("cck");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                Debug.loge("cck library not loaded: " + e.getMessage());
            }
        }
        return libraryLoaded;
    }

    public static void init() {
        Debug.isON = traces;
    }

    public static void enableTraces(boolean enable) {
        traces = enable;
        Debug.isON = enable;
    }

    public static boolean isDebugEnabled() {
        return traces;
    }

    public static String prettyDecBytes(byte[] buf) {
        return Debug.prettyDecBytes(buf);
    }
}
