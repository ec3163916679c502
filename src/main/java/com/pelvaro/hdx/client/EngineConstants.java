package com.pelvaro.hdx.client;

/** Shared engine constants. */
public final class EngineConstants {
    /** A buffer-resize value that the host echoes unchanged (the capability's default of 1). */
    public static final int DEFAULT_VALUE = 1;
    /** Default answer for feature flags that are on unless turned off. */
    public static final Boolean TRUE_VALUE = Boolean.TRUE;

    private EngineConstants() {
    }
}
