package com.pelvaro.hdx.client;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logging of the session engine by level (android.util.Log priorities) and log class (one bit
 * of a long per engine area). A class logs under the name its library registered with
 * initializeLib, others under "HDX"; whether a level is logged is Android's per-tag setting
 * (Log.isLoggable), so "setprop log.tag.HDX VERBOSE" turns on the engine's trace.
 */
public final class LogHelper {

    public static final long LOG_GEOMETRY = 32768L;
    public static final long LOG_HIDEVENTS = 524288L;

    private static final String TAG = "HDX";
    private static final Map<Long, String> libraryTags = new ConcurrentHashMap<>();

    /** A logger bound to a level, a log class and a message prefix. */
    public interface Logger {
        void log(String message);
    }

    private LogHelper() {
    }

    /** Registers the name under which a library's log class is written. */
    public static void initializeLib(String name, long logClass) {
        libraryTags.put(logClass, name);
    }

    private static String tagOf(long logClass) {
        String tag = libraryTags.get(logClass);
        return tag == null ? TAG : tag;
    }

    public static boolean isLevelEnabled(int level, long logClass) {
        return Log.isLoggable(tagOf(logClass), level);
    }

    public static boolean isLogging(int level, long logClass) {
        return isLevelEnabled(level, logClass);
    }

    public static boolean isTraceEnabled(long logClass) {
        return isLevelEnabled(Log.VERBOSE, logClass);
    }

    /** The lowest level logged under the engine's tag; 8 (above every level) when none is. */
    public static int getLogLevel() {
        for (int level = Log.VERBOSE; level <= Log.ASSERT; level++) {
            if (Log.isLoggable(TAG, level)) {
                return level;
            }
        }
        return Log.ASSERT + 1;
    }

    public static void logAtLevel(int level, long logClass, String message) {
        if (isLevelEnabled(level, logClass)) {
            Log.println(level, tagOf(logClass), String.valueOf(message));
        }
    }

    private static void logThrowable(int level, long logClass, String message, Throwable throwable) {
        logAtLevel(level, logClass, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void logTrace(long logClass, String message) {
        logAtLevel(Log.VERBOSE, logClass, message);
    }

    public static void logVerbose(long logClass, String message) {
        logAtLevel(Log.VERBOSE, logClass, message);
    }

    public static void logDebug(long logClass, String message) {
        logAtLevel(Log.DEBUG, logClass, message);
    }

    public static void logDebugStaticMethod(long logClass, String message) {
        logDebug(logClass, message);
    }

    public static void logInfo(long logClass, String message) {
        logAtLevel(Log.INFO, logClass, message);
    }

    public static void logInfoThrowable(long logClass, String message, Throwable throwable) {
        logThrowable(Log.INFO, logClass, message, throwable);
    }

    public static void logWarning(long logClass, String message) {
        logAtLevel(Log.WARN, logClass, message);
    }

    public static void logWarningThrowable(long logClass, String message, Throwable throwable) {
        logThrowable(Log.WARN, logClass, message, throwable);
    }

    public static void logError(long logClass, String message) {
        logAtLevel(Log.ERROR, logClass, message);
    }

    public static void logErrorThrowable(long logClass, String message, Throwable throwable) {
        logThrowable(Log.ERROR, logClass, message, throwable);
    }

    /** A logger that writes each message, with the prefix, when its level and class are on. */
    public static Logger createLogger(final int level, final long logClass, final String prefix) {
        return message -> logAtLevel(level, logClass, prefix + message);
    }

    /** Like createLogger, but decided once: a logger whose level is off now drops everything. */
    public static Logger createLoggerOrDiscard(int level, long logClass, String prefix) {
        return isLevelEnabled(level, logClass) ? createLogger(level, logClass, prefix) : message -> { };
    }
}
