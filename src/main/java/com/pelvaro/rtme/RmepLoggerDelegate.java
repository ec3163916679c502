/*
 * Callback through which RmepLogger hands out each composed NOTIFY log message.
 */
package com.pelvaro.rtme;

public interface RmepLoggerDelegate {
    void onTerminalLogMessage(final String message);
}
