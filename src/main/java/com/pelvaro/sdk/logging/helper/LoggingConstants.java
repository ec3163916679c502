package com.pelvaro.sdk.logging.helper;

/**
 * Logging defaults shared by the Core SDK and the logging settings.
 */
public final class LoggingConstants {

    /** Logger.LoggerLevel.INFO, the level LoggingParams starts with. */
    public static final int DEFAULT_LOG_LEVEL = 4;

    private LoggingConstants() {
    }
}
