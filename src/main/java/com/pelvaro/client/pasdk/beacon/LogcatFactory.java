/*
 * Builds LogSink objects that write to logcat under a fixed tag, either at the priority captured
 * at creation or at one given per message.
 */
package com.pelvaro.client.pasdk.beacon;

import android.util.Log;

/**
 *  Factory for loggers that write to logcat
 */
public class LogcatFactory {
    public interface LogSink {
        void log(String message);
        void printWithPriority(int priotity, String message);
    }

    public static LogSink createLogger(final int priority, final String tag) {
        return new LogSink() {
            @Override
            public void log(String message) {
                Log.println(priority, tag, message);
            }

            @Override
            public void printWithPriority(int priotity, String message) {
                // Uses the per-call priority and ignores the one captured when the sink was
                // created.
                Log.println(priotity, tag, message);
            }
        };
    }
}
