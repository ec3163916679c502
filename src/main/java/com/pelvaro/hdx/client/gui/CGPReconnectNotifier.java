package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.LogHelper.Logger;

/**
 * An interface to receive CGP transport reconnection notifications.
 */
public interface CGPReconnectNotifier {

    /**
     * CGP transport reconnection status
     */
    enum Status {
        /**
         * Transport reconnection has started, and will be followed by
         * a single {@link #SUCCEEDED} or {@link #FAILED} notification.
         */
        STARTED,

        /**
         * Optional update to a current reconnection process.
         */
        UPDATE,

        /**
         * Transport reconnection has succeeded.
         */
        SUCCEEDED,

        /**
         * Transport reconnection has failed.
         */
        FAILED,
    }

    /**
     * A callback to report CGP transport reconnection status updates.
     * Hereby a <code>STARTED</code> notification will indicate the start of a new reconnect
     * sequence, and will be followed a single <code>SUCCEEDED</code> or <code>FAILED</code>
     * notification to indicate the end. Any further updates from within this sequence
     * will be indicated by <code>UPDATE</code> notifications.
     * @param status
     */
    void onCgpReconnect(Status status);

    /**
     * Shared listener that drops every notification, for callers that need a non-null notifier but
     * have nothing to report.
     */
    CGPReconnectNotifier NO_OP = CGPReconnectNotifier::ignore;

    private static void ignore(Status status) {}

    class LoggingNotifiers {

        /**
         * The status is logged before it is forwarded, so the log line appears even if the
         * notifier throws.
         */
        private static void notifyWithLog(Logger logger, CGPReconnectNotifier notifier, CGPReconnectNotifier.Status status) {
            logger.log("onCgpReconnect(" + status + ")");
            notifier.onCgpReconnect(status);
        }

        /**
         * A null logger returns the given notifier unchanged, so no wrapper is added when logging
         * is off.
         */
        public static CGPReconnectNotifier withLogging(CGPReconnectNotifier notifier, Logger logger) {
            return (logger != null ? status -> notifyWithLog(logger, notifier, status) : notifier);
        }
    }
}
