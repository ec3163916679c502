package com.pelvaro.shield.crypto.nativelog;

/**
 * Native entry points for exercising the native logger.
 */
public class CtxNativeLoggerTest {

    /** Triggers a native log of an exception. */
    public static native void testNativeLoggerWithException();
    /** Triggers a native log of the given exception. */
    public static native void testNativeLoggerWithThrowable(java.lang.Exception ex);
    /** Triggers a native log of a string. */
    public static native void testNativeLoggerWithLogStr();
    /** Triggers a normal native log entry. */
    public static native void testNativeLoggerWithNormalLog();
}
