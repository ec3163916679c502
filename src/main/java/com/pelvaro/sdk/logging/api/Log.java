package com.pelvaro.sdk.logging.api;

/**
 * Mimics the Android {@linkplain android.util.Log} logging API using {@link Logger}.
 *
 */
public class Log {
    /**
     * Created once, when the class is first used. All calls below go through this single logger,
     * whose tag is "CEM-Log"; the tag passed to each method goes in as the logger name.
     */
    private static final Logger logger = Logger.getLogger("Log");

    private Log() {
    }

    /**
     * Is the tag loggable?
     *
     * Delegates to android.util.Log.
     *
     * @see android.util.Log#isLoggable
     */
    public static boolean isLoggable(String tag, int level) {
        // Only this method and getStackTraceString reach android.util.Log directly. The level
        // filtering of the message methods below is not consulted here.
        return android.util.Log.isLoggable(tag, level);
    }
    
    /**
     * Returns a string for the given throwable.
     * 
     * @see android.util.Log#getStackTraceString
     * 
     * @return a string that represents the throwable
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * @param priority
     *            The priority/type of this log message
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class
     *            where the log call occurs.
     * @param msg
     *            The message you would like logged.
     *
     * @return Always 0.
     *
     */
    public static int println(int priority, String tag, String msg) {
        // The priority is handed to Logger.log as given, not converted. How it is read as a
        // severity is decided by that method.
        logger.log(priority, tag, msg);
        // android.util.Log returns the number of bytes written. This wrapper always returns 0, so
        // callers must not rely on the count.
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#DEBUG1} log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @return Always 0.
     *
     */
    public static int d(String tag, String msg) {
        // d maps to DEBUG1 and v maps to DETAIL. DETAIL's ordinal is lower than DEBUG1's, so v
        // here is less verbose than d, the reverse of the Android ordering.
        logger.debug1(tag, msg);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#DEBUG1} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int d(String tag, String msg, Throwable tr) {
        logger.debug1(tag, msg, tr);
        return 0;
    }

    /**
     * Send an {@link Logger.LoggerLevel#ERROR} log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @return Always 0.
     *
     */
    public static int e(String tag, String msg) {
        logger.error(tag, msg);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#ERROR} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int e(String tag, String msg, Throwable tr) {
        logger.error(tag, msg, tr);
        return 0;
    }

    /**
     * Send an {@link Logger.LoggerLevel#INFO} log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @return Always 0.
     *
     */
    public static int i(String tag, String msg) {
        logger.info(tag, msg);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#INFO} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int i(String tag, String msg, Throwable tr) {
        logger.info(tag, msg, tr);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#DETAIL} log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @return Always 0.
     *
     */
    public static int v(String tag, String msg) {
        logger.detail(tag, msg);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#DETAIL} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int v(String tag, String msg, Throwable tr) {
        logger.detail(tag, msg, tr);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#WARNING} log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @return Always 0.
     *
     */
    public static int w(String tag, String msg) {
        logger.warning(tag, msg);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#WARNING} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int w(String tag, String msg, Throwable tr) {
        logger.warning(tag, msg, tr);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#WARNING} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int w(String tag, Throwable tr) {
        // There is no message, so only the throwable identifies what went wrong.
        logger.warning(tag, tr);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#CRITICAL} log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @return Always 0.
     *
     */
    public static int wtf(String tag, String msg) {
        logger.critical(tag, msg);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#CRITICAL} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        logger.critical(tag, msg, tr);
        return 0;
    }

    /**
     * Send a {@link Logger.LoggerLevel#CRITICAL} log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param tr
     *            An exception to log
     * @return Always 0.
     *
     */
    public static int wtf(String tag, Throwable tr) {
        // CRITICAL is the most severe level; the only lower ordinal is OFF.
        logger.critical(tag, tr);
        return 0;
    }
}
