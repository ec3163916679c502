package com.pelvaro.hdx.client;

import android.util.Log;

/** Assertion helpers: a tag (a bit mask of the area concerned) goes with each failed assertion. */
public final class DebugAssert {
    private static final String TAG = "DebugAssert";

    private DebugAssert() {
    }

    /** Reports a failed assertion and goes on. */
    public static void checkAssertion(String message, long tag) {
        Log.e(TAG, "[0x" + Long.toHexString(tag) + "] " + message);
    }

    public static AssertionError newAssertionError(String message) {
        return new AssertionError(message);
    }

    public static AssertionError newTaggedAssertionError(String message, long tag) {
        return new AssertionError("[0x" + Long.toHexString(tag) + "] " + message);
    }
}
