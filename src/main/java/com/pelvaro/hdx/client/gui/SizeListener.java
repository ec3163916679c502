/*
 * Declares a callback that carries display, desktop and window sizes as width and height pairs,
 * plus a helper that wraps a listener so each call is logged before it is forwarded.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.LogHelper.Logger;

public interface SizeListener {
    void onSizeChanged(int dispWidth, int dispHeight, int desktopWidth, int desktopHeight, int windowWidth, int windowHeight);

    abstract class LoggingSizeChangeListener implements SizeListener {
        final SizeListener delegate;

        public LoggingSizeChangeListener(SizeListener delegate) {
            this.delegate = delegate;
        }

        private static void logAndForward(Logger log, SizeListener forwardTo, int dispWidth, int dispHeight, int desktopWidth, int desktopHeight, int windowWidth, int windowHeight){
            // Produces a log line such as onSizeChanged(1920,1080,1920,1080,800,600).
            log.log("onSizeChanged(" + dispWidth + "," + dispHeight + "," + desktopWidth + "," +
                    desktopHeight + "," + windowWidth + "," + windowHeight + ")");
            forwardTo.onSizeChanged(dispWidth,dispHeight,desktopWidth,desktopHeight,windowWidth,windowHeight);
        }

        public static SizeListener withLogging(SizeListener source, Logger log) {
            // A null log returns the source itself, so no wrapper is created and nothing is
            // logged. Otherwise the lambda captures both log and source and passes all six values
            // through unchanged.
            return (log != null) ? (dispWidth,dispHeight,desktopWidth,desktopHeight,windowWidth,windowHeight) -> logAndForward(log,source,dispWidth,dispHeight,desktopWidth,desktopHeight,windowWidth,windowHeight) : source;
        }
    }
}
