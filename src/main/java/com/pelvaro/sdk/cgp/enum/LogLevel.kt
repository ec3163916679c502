package com.pelvaro.sdk.cgp.`enum`

/** The level of a log line from the native session, by its number (DEBUG 0 .. ERROR 3). */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR;

    companion object {
        @JvmStatic
        fun fromInteger(level: Int): LogLevel? = values().getOrNull(level)
    }
}
