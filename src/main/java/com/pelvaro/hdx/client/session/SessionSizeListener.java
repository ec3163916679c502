/*
 * Size-change callback with a do-nothing instance and a wrapper that logs each change before
 * passing it on.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.LogHelper;

public interface SessionSizeListener {
    void onSizeChanged(int length, int height);
    SessionSizeListener noOp = (w, h) -> {};
    class LoggingSizeListeners {
        private static void logSizeChange(LogHelper.Logger logger, SessionSizeListener listener, int l, int h) {
            logger.log("sessionSizeChanged(" + l + ", " + h + ")");
            listener.onSizeChanged(l, h);
        }

        /**
         * With a logger, a call with 800 and 600 logs sessionSizeChanged(800, 600) and then
         * reaches the listener; with a null logger the listener is returned unwrapped.
         */
        public static SessionSizeListener withLogging(SessionSizeListener listener, LogHelper.Logger logger) {
            if (logger != null) {
                return (l, h) -> logSizeChange(logger, listener, l, h);
            } else {
                return listener;
            }
        }
    }
}
