/*
 * Routes log calls to one of three sinks. Each named level (critical, error, warning, info,
 * detail, debug1 to debug10) has four overloads that fill in the instance tag and a null throwable
 * where they are omitted, then call log with a fixed numeric priority. The two four-argument log
 * methods do the real work. They mask e-mail addresses and URLs when featureUseSecureLogging is
 * set. Then, if isNativeLibFailure() reports true, they print through android.util.Log; otherwise
 * they offer the entry to CachedLog.cacheLog and pass it to CtxLog.Debug only when that call
 * returns false.
 */
package com.pelvaro.sdk.logging.impl;

import android.util.Log;
import android.util.Patterns;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.cache.CachedLog;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.regex.Matcher;

/**
 * The named levels map to these priorities: critical 1, error 2, warning 3, info Log.INFO, detail
 * 5, and debug1 to debug10 use 6 through 15. Only the android.util.Log path turns these back into
 * Android levels, through toAndroidPriority.
 */
public class LoggerImpl extends Logger {

    /**
     * Instances come only from forTag. The tag stored here becomes the default for every overload
     * that takes no tag argument.
     */
    private LoggerImpl(String tag) {
        super();
        this.tag = tag;
    }

    public static LoggerImpl forTag(String tag) {
        return new LoggerImpl(tag);
    }

    @Override
    public void critical(String msg) {
        critical(tag, msg, null);
    }

    @Override
    public void critical(String tag, String msg) {
        critical(tag, msg, null);
    }

    @Override
    public void critical(String tag, String msg, Throwable tr) {
        // Priority 1 is the only value that toAndroidPriority maps to Log.ASSERT, so critical
        // entries print at the highest Android level when the native-failure path is taken.
        log(1, tag, msg, tr);
    }

    @Override
    public void critical(String msg, Throwable tr) {
        critical(tag, msg, tr);
    }

    @Override
    public void debug1(String msg) {
        debug1(tag, msg, null);
    }

    @Override
    public void debug1(String tag, String msg) {
        debug1(tag, msg, null);
    }

    @Override
    public void debug1(String tag, String msg, Throwable tr) {
        // None of the debug priorities 6 to 15 is listed in toAndroidPriority, so on the
        // android.util.Log path every debugN call prints as VERBOSE.
        log(6, tag, msg, tr);
    }

    @Override
    public void debug1(String msg, Throwable tr) {
        debug1(tag, msg, tr);
    }

    @Override
    public void debug10(String msg) {
        debug10(tag, msg, null);
    }

    @Override
    public void debug10(String tag, String msg) {
        debug10(tag, msg, null);
    }

    @Override
    public void debug10(String tag, String msg, Throwable tr) {
        log(15, tag, msg, tr);
    }

    @Override
    public void debug10(String msg, Throwable tr) {
        debug10(tag, msg, tr);
    }

    @Override
    public void debug2(String msg) {
        debug2(tag, msg, null);
    }

    @Override
    public void debug2(String tag, String msg) {
        debug2(tag, msg, null);
    }

    @Override
    public void debug2(String tag, String msg, Throwable tr) {
        log(7, tag, msg, tr);
    }

    @Override
    public void debug2(String msg, Throwable tr) {
        debug2(tag, msg, tr);
    }

    @Override
    public void debug3(String msg) {
        debug3(tag, msg, null);
    }

    @Override
    public void debug3(String tag, String msg) {
        debug3(tag, msg, null);
    }

    @Override
    public void debug3(String tag, String msg, Throwable tr) {
        log(8, tag, msg, tr);
    }

    @Override
    public void debug3(String msg, Throwable tr) {
        debug3(tag, msg, tr);
    }

    @Override
    public void debug4(String msg) {
        debug4(tag, msg, null);
    }

    @Override
    public void debug4(String tag, String msg) {
        debug4(tag, msg, null);
    }

    @Override
    public void debug4(String tag, String msg, Throwable tr) {
        log(9, tag, msg, tr);
    }

    @Override
    public void debug4(String msg, Throwable tr) {
        debug4(tag, msg, tr);
    }

    @Override
    public void debug5(String msg) {
        debug5(tag, msg, null);
    }

    @Override
    public void debug5(String tag, String msg) {
        debug5(tag, msg, null);
    }

    @Override
    public void debug5(String tag, String msg, Throwable tr) {
        log(10, tag, msg, tr);
    }

    @Override
    public void debug5(String msg, Throwable tr) {
        debug5(tag, msg, tr);
    }

    @Override
    public void debug6(String msg) {
        debug6(tag, msg, null);
    }

    @Override
    public void debug6(String tag, String msg) {
        debug6(tag, msg, null);
    }

    @Override
    public void debug6(String tag, String msg, Throwable tr) {
        log(11, tag, msg, tr);
    }

    @Override
    public void debug6(String msg, Throwable tr) {
        debug6(tag, msg, tr);
    }

    @Override
    public void debug7(String msg) {
        debug7(tag, msg, null);
    }

    @Override
    public void debug7(String tag, String msg) {
        debug7(tag, msg, null);
    }

    @Override
    public void debug7(String tag, String msg, Throwable tr) {
        log(12, tag, msg, tr);
    }

    @Override
    public void debug7(String msg, Throwable tr) {
        debug7(tag, msg, tr);
    }

    @Override
    public void debug8(String msg) {
        debug8(tag, msg, null);
    }

    @Override
    public void debug8(String tag, String msg) {
        debug8(tag, msg, null);
    }

    @Override
    public void debug8(String tag, String msg, Throwable tr) {
        log(13, tag, msg, tr);
    }

    @Override
    public void debug8(String msg, Throwable tr) {
        debug8(tag, msg, tr);
    }

    @Override
    public void debug9(String msg) {
        debug9(tag, msg, null);
    }

    @Override
    public void debug9(String tag, String msg) {
        debug9(tag, msg, null);
    }

    @Override
    public void debug9(String tag, String msg, Throwable tr) {
        log(14, tag, msg, tr);
    }

    @Override
    public void debug9(String msg, Throwable tr) {
        debug9(tag, msg, tr);
    }

    @Override
    public void detail(String msg) {
        detail(tag, msg, null);
    }

    @Override
    public void detail(String tag, String msg) {
        detail(tag, msg, null);
    }

    @Override
    public void detail(String tag, String msg, Throwable tr) {
        log(5, tag, msg, tr);
    }

    @Override
    public void detail(String msg, Throwable tr) {
        detail(tag, msg, tr);
    }

    @Override
    public void error(String msg) {
        error(tag, msg, null);
    }

    @Override
    public void error(String tag, String msg) {
        error(tag, msg, null);
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        log(2, tag, msg, tr);
    }

    @Override
    public void error(String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    @Override
    public void info(String msg) {
        info(tag, msg, null);
    }

    @Override
    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    @Override
    public void info(String tag, String msg, Throwable tr) {
        // The Android INFO constant itself is the priority here, and toAndroidPriority returns it
        // unchanged.
        log(Log.INFO, tag, msg, tr);
    }

    @Override
    public void info(String msg, Throwable tr) {
        info(tag, msg, tr);
    }

    @Override
    public void log(int priority, String msg) {
        log(priority, tag, msg);
    }

    /**
     * A call with three String-typed arguments binds to this overload, not to the varargs
     * formatter, so the middle string is taken as the tag and nothing is formatted.
     */
    @Override
    public void log(int priority, String tag, String msg) {
        // The cast is needed: a bare null would match both the Throwable overload and the
        // Object... overload, and the call would not compile. The cast picks the non-formatting
        // path.
        log(priority, tag, msg, (Throwable) null);
    }


    @Override
    public void log(int priority, String msg, Throwable tr) {
        log(priority, tag, msg, tr);
    }

    @Override
    public void log(int priority, String message, Object... args) {
        log(priority, tag, message, args);
    }

    /**
     * Formats first, then masks, so values passed in args are masked too. This overload has no
     * catch, so format errors reach the caller.
     */
    @Override
    public void log(int priority, String tag, String message, Object... args) {
        //format the message
        message = String.format(message, args);
        if (featureUseSecureLogging) {
            //apply email & url masking over formatted message.
            Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(message);
            message = emailMatcher.replaceAll("<EMAIL@ADDRESS>");
            Matcher urlMatcher = Patterns.WEB_URL.matcher(message);
            message = urlMatcher.replaceAll("<URL>");
        }
        // The Android fallback gets the masked message with its priority converted. No throwable
        // exists on this formatting path.
        if (isNativeLibFailure()) {
            Log.println(toAndroidPriority(priority), tag, message);
        } else if (!CachedLog.cacheLog(Logger.getLoggerLevel(priority), tag, message, null)) {
            // This runs only when cacheLog returns false. The raw numeric priority is passed, not
            // the Android level.
            CtxLog.Debug(tag, priority, message);
        }
    }


    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        // The try covers masking, caching and both sinks, so a failure in any of them is handled
        // below rather than thrown to the logging caller.
        try {
            // The masking rules match the formatting overload, but here they apply to the message
            // as given, since there are no format arguments.
            if (featureUseSecureLogging) {
                //apply email & url masking over the message.
                Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(msg);
                msg = emailMatcher.replaceAll("<EMAIL@ADDRESS>");
                Matcher urlMatcher = Patterns.WEB_URL.matcher(msg);
                msg = urlMatcher.replaceAll("<URL>");
            }
            // after a native library failure, log through android.util.Log instead of CtxLog
            if (isNativeLibFailure()) {
                Log.println(toAndroidPriority(priority), tag, msg);
                if (tr != null) {
                    // The stack trace is printed as a second, separate line with the same priority
                    // and tag, so the two can be split by other log output.
                    Log.println(toAndroidPriority(priority), tag, Log.getStackTraceString(tr));
                }
            } else if (!CachedLog.cacheLog(Logger.getLoggerLevel(priority), tag, msg, tr)) {
                // The throwable is passed on only when present, using the three-argument
                // CtxLog.Debug form otherwise.
                if (tr == null) {
                    CtxLog.Debug(tag, priority, msg);
                } else {
                    CtxLog.Debug(tag, priority, msg, tr);
                }
            }
        } catch (NoSuchMethodError err) {
        } catch (Exception ex) {
            // Any other exception prints only msg to System.err, and the throwable is dropped. msg
            // is the masked text if masking finished before the failure. A NoSuchMethodError is
            // caught above and produces no output at all.
            System.err.println(msg);
        }
    }

    /**
     * Converts this class's numeric priorities to android.util.Log levels for the native-failure
     * path. For example, 2 becomes Log.ERROR, 5 becomes Log.DEBUG, and debug3's 8 matches no
     * branch, so it becomes Log.VERBOSE.
     */
    private static int toAndroidPriority(int priority) {
        if (priority == Log.INFO) {
            return Log.INFO;
        }
        if (priority == 1) {
            return Log.ASSERT;
        }
        if (priority == 2) {
            return Log.ERROR;
        }
        if (priority == 3) {
            return Log.WARN;
        }
        if (priority == 5) {
            return Log.DEBUG;
        }
        // Every priority not listed above lands here, including all of 6 to 15 and any
        // out-of-range value.
        return Log.VERBOSE;
    }

    @Override
    public void warning(String msg) {
        warning(tag, msg, null);
    }

    @Override
    public void warning(String tag, String msg) {
        warning(tag, msg, null);
    }

    @Override
    public void warning(String tag, String msg, Throwable tr) {
        // Priority 3 is what toAndroidPriority turns into Log.WARN.
        log(3, tag, msg, tr);
    }

    @Override
    public void warning(String msg, Throwable tr) {
        warning(tag, msg, tr);
    }
}
