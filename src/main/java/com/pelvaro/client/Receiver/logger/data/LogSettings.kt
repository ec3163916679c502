package com.pelvaro.client.Receiver.logger.data

/**
 * The app's logging parameters as the log provider reads and writes them: the logger level and
 * the output target, both as ordinals. The view model changes them with setLogLevel and
 * setLogMode.
 */
data class LogSettings(
    var defaultLoggerLevel: Int = 0,
    var defaultLoggerOutput: Int = 0
) {
    fun setLogLevel(level: Int) {
        defaultLoggerLevel = level
    }

    fun setLogMode(mode: Int) {
        defaultLoggerOutput = mode
    }
}
