package com.pelvaro.sdk.logging.helper;

/**
 * Logging defaults of the SDK.
 */
public final class LoggingConstants {
    /** Logger.LoggerLevel.INFO, the level LoggingParams starts with. */
    public static final int DEFAULT_LOG_LEVEL = 4;

    private LoggingConstants() {
    }
}
