/*
 * Forwards tagged log calls to AppLog through many alias methods that delegate to a small core of
 * debug, info, verbose, warn and error, each of which passes the message through text first. Calls
 * without a tag use the Receiver tag, and the formatted variants build the message with
 * String.format before logging. Every stack-trace helper returns Android's Log.getStackTraceString
 * output. beginTrace and endTrace are paired by a flow/step key in a shared concurrent map, so the
 * end call must use the same flow and step as the begin call to report an elapsed time.
 */
package app.logging2;

import android.os.SystemClock;
import android.util.Log;

import com.pelvaro.client.Receiver.util.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static tag-and-message logger of the session engine. It writes through AppLog, so its
 * messages take the same sink and masking as the rest of the app. f(tag, message, detail) warns
 * with the detail appended to the message.
 */
public final class Logger2 {

    private static final String TRACE_TAG = "Trace";
    private static final String DEFAULT_TAG = "Receiver";

    /** Start times of the open trace steps, by flow and step. */
    private static final Map<String, Long> traceStarts = new ConcurrentHashMap<>();

    private Logger2() {
    }

    /**
     * String.valueOf turns a null message into the text "null" rather than passing null on to
     * AppLog.
     */
    private static String text(Object message) {
        return String.valueOf(message);
    }

    public static void debug(String tag, String message) {
        AppLog.debug(tag, text(message));
    }

    /**
     * The numeric class becomes the tag in decimal, so 42 logs under the tag "42".
     */
    public static void debug(long logClass, String message) {
        debug(Long.toString(logClass), message);
    }

    public static void info(String tag, String message) {
        AppLog.info(tag, text(message));
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    /**
     * Passes the caller's priority through unchanged, so the caller chooses the level, unlike the
     * two-argument log, which is always info.
     */
    public static void log(String tag, String message, int priority) {
        AppLog.println(tag, text(message), priority);
    }

    public static void logInfo(String message) {
        info(DEFAULT_TAG, message);
    }

    /**
     * String.format runs before logging, so a format that doesn't match its arguments throws here
     * and nothing is logged.
     */
    public static void logFormattedInfo(String format, Object... args) {
        info(DEFAULT_TAG, String.format(format, args));
    }

    public static void verbose(String tag, String message) {
        AppLog.verbose(tag, text(message));
    }

    public static void warn(String tag, String message) {
        AppLog.warn(tag, text(message));
    }

    /**
     * Goes through warn with the trace appended after a newline, unlike error with a throwable,
     * which hands the throwable itself to AppLog.
     */
    public static void warn(String tag, String message, Throwable throwable) {
        warn(tag, message + "\n" + getStackTraceString(throwable));
    }

    public static void f(String tag, String message, String detail) {
        warn(tag, message + detail);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        AppLog.error(tag, text(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        AppLog.errorWithThrowable(tag, text(message), throwable);
    }

    /**
     * Despite sharing its name with the info-level log overloads, this one logs at error level.
     */
    public static void log(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String message) {
        error(DEFAULT_TAG, message);
    }

    public static void logFormattedError(String format, Object... args) {
        error(DEFAULT_TAG, String.format(format, args));
    }

    public static void failure(String tag, String message) {
        error(tag, message);
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static String getStackTrace(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String stackTrace(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String stackTraceOf(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String stackTraceToString(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String throwableToString(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String describe(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String describeThrowable(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String formatException(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String getErrorMessage(Throwable throwable) {
        return getStackTraceString(throwable);
    }

    public static String exceptionMessage(Throwable throwable) {
        // Gives the text "null" for a null throwable, but can still return null when a non-null
        // throwable has no message.
        return throwable == null ? "null" : throwable.getMessage();
    }

    /** Marks the start of a step of a flow (a launch phase, for example). */
    public static void beginTrace(String flow, String step) {
        // A second begin for the same flow and step replaces the earlier start time, so only the
        // latest begin is timed. elapsedRealtime counts monotonic milliseconds since boot, so
        // changes to the wall clock don't affect the measured duration.
        traceStarts.put(flow + "/" + step, SystemClock.elapsedRealtime());
        debug(TRACE_TAG, flow + "/" + step + " started");
    }

    /** Marks the end of a step, with the time since its start when the start was seen. */
    public static void endTrace(String flow, String step) {
        // Removing the entry means each start is used at most once, so a repeated end, or one with
        // no begin, logs no duration. For example, a begin at 1000 ms and an end at 1250 ms logs
        // "launch/ui ended after 250 ms".
        Long start = traceStarts.remove(flow + "/" + step);
        debug(TRACE_TAG, flow + "/" + step + " ended"
                + (start == null ? "" : " after " + (SystemClock.elapsedRealtime() - start) + " ms"));
    }

    public static void beginTrace(String flow) {
        // The empty step gives the key "flow/", so this pairs only with endTrace(flow) or
        // endTrace(flow, "").
        beginTrace(flow, "");
    }

    public static void endTrace(String flow) {
        endTrace(flow, "");
    }

    public static void beginSection(String flow) {
        beginTrace(flow);
    }

    public static void endSection(String flow) {
        endTrace(flow);
    }

    public static void beginSection(String flow, String step) {
        beginTrace(flow, step);
    }

    public static void endSection(String flow, String step) {
        endTrace(flow, step);
    }

    public static void logStart(String flow, String step) {
        beginTrace(flow, step);
    }

    public static void logEnd(String flow, String step) {
        endTrace(flow, step);
    }

    /** Marks a single point of a flow. */
    public static void trace(String flow) {
        debug(TRACE_TAG, flow);
    }

    public static void trace(long logClass, String message) {
        // Unlike trace(String), this logs at verbose level with the numeric class as its tag, not
        // under the Trace tag.
        verbose(Long.toString(logClass), message);
    }

    public static void mark(String flow) {
        trace(flow);
    }

    public static void logEvent(String flow) {
        trace(flow);
    }
}
