package com.pelvaro.sdk.logging.api;

import com.pelvaro.sdk.logging.cache.CachedLog;
import com.pelvaro.sdk.logging.exception.LoggingException;
import com.pelvaro.sdk.logging.impl.LoggerImpl;

/**
 * The Logger class is provided by the SDK to allow apps and frameworks to easily log messages to the
 * device. Call the {@link com.pelvaro.sdk.logging.api.Logger#getLogger(String)} method
 * to obtain an appropriate Logger object.
 */
public abstract class Logger {

    //
    // Whether or not to trace methods (entering/exiting).
    // These are updated by setLoggerLevel.
    //
    private static boolean debugMethodTracing         = false;
    /**
     * Only setDebugMethodTracingWithArgs and setLoggerLevel change this. The two flags are
     * independent, so args tracing can be on while plain tracing is off.
     */
    private static boolean debugMethodTracingWithArgs = false;

    //
    // Whether a required native library failed to load
    //
    private static boolean nativeLibFailure           = false;

    /**
     * Used as the source class by enter and exit. It can be replaced with setTag.
     */
    protected String       tag                        = "Logger";
    protected boolean      featureUseSecureLogging    = false;

    /**
     * The LoggerLevel determine the set of messages that will appear in the log.
     *
     */
    public enum LoggerLevel {
        /**
         * The order is significant: ordinals run OFF=0, CRITICAL=1, ERROR=2, WARNING=3, INFO=4,
         * DETAIL=5, DEBUG1=6 through DEBUG10=15. getLoggerLevel and setLoggerLevel index by
         * ordinal, so inserting or reordering constants changes their meaning.
         */
        OFF, CRITICAL, ERROR, WARNING, INFO, DETAIL, DEBUG1, DEBUG2, DEBUG3, DEBUG4, DEBUG5, DEBUG6, DEBUG7, DEBUG8, DEBUG9, DEBUG10
    }

    /**
     * Formats one traced value. Null becomes "null", and a byte array shows only its length, for
     * example 16 bytes becomes "{16 bytes}", so its contents are never written out.
     */
    private static String toLogString(Object arg) {
        if (arg == null) {
            return "null";
        } else if (arg instanceof String) {
            return (String) arg;
        } else if (arg instanceof byte[]) {
            byte[] data = (byte[]) arg;
            return "{" + data.length + " bytes}";
        } else {
            return arg.toString();
        }
    }

    public static void flushCache() {
        // Replays anything cached, once. After this call, messages are no longer cached.
        CachedLog.flushCache();
    }

    public static Logger getLogger(String tag) throws LoggingException {
        // Every tag gets a prefix, for example "Net" becomes "CEM-Net".
        return LoggerImpl.forTag("CEM-" + tag);
    }

    /**
     *
     * Get the appropriate LoggerLevel based on a numeric debug level integer.
     *
     * @param ll
     *            an integer that represents a LoggerLevel ordinal.
     *
     * @return The LoggerLevel with that ordinal, or INFO if it is out of range.
     *
     */
    public static LoggerLevel getLoggerLevel(int ll) {
        // Default to INFO ...
        LoggerLevel retLevel = LoggerLevel.INFO;

        // Values out of range fall back to INFO, for example -1 or 16. 5 gives DETAIL.
        if (ll >= 0 && ll < LoggerLevel.values().length) {
            retLevel = LoggerLevel.values()[ll];
        }

        return retLevel;
    }

    public static boolean isDebugMethodTracing() {
        return debugMethodTracing;
    }

    public static boolean isDebugMethodTracingWithArgs() {
        return debugMethodTracingWithArgs;
    }

    public static boolean isNativeLibFailure() {
        return nativeLibFailure;
    }

    /**
     *
     * Specifies whether to trace methods entering and exiting.
     *
     * @param h
     *            true to enable or false to disable method tracing.
     *
     */
    public static void setDebugMethodTracing(boolean h) {
        debugMethodTracing = h;
    }

    /**
     *
     * Specifies whether to trace method arguments and return values.
     *
     * @param h
     *            true to enable or false to disable tracing of arguments.
     *
     */
    public static void setDebugMethodTracingWithArgs(boolean h) {
        debugMethodTracingWithArgs = h;
    }

    /**
     *
     * Set the log level
     *
     * @param ll
     */
    public static void setLoggerLevel(int ll) {

        //
        // DEBUG7 and above enables method tracing, DEBUG9 and above also traces arguments.
        //
        if (ll >= LoggerLevel.DEBUG9.ordinal()) {
            // Ordinal 14 (DEBUG9) and above, including values past DEBUG10, turn on both flags.
            Logger.setDebugMethodTracing(true);
            Logger.setDebugMethodTracingWithArgs(true);
        } else if (ll >= LoggerLevel.DEBUG7.ordinal()) {
            // For 12 or 13 (DEBUG7, DEBUG8), the args flag is left as it was. Lowering from DEBUG9
            // to DEBUG7 therefore keeps argument tracing on.
            Logger.setDebugMethodTracing(true);
        } else {
            // Below 12, both flags are cleared. This method only updates the tracing flags; it
            // does not store a level anywhere.
            Logger.setDebugMethodTracing(false);
            Logger.setDebugMethodTracingWithArgs(false);
        }
    }

    /**
     * Set to true to indicate that required native libraries have failed to load.
     *
     *
     * @param nlf
     */
    public static void setNativeLibFailure(boolean nlf) {
        Logger.nativeLibFailure = nlf;
    }

    public abstract void critical(String msg);

    public abstract void critical(String loggerName, String msg);

    public abstract void critical(String loggerName, String msg, Throwable throwable);

    public abstract void critical(String loggerName, Throwable throwable);

    public abstract void debug1(String msg);

    public abstract void debug1(String loggerName, String msg);

    public abstract void debug1(String loggerName, String msg, Throwable throwable);

    public abstract void debug1(String loggerName, Throwable throwable);

    public abstract void debug10(String msg);

    public abstract void debug10(String loggerName, String msg);

    public abstract void debug10(String loggerName, String msg, Throwable throwable);

    public abstract void debug10(String loggerName, Throwable throwable);

    public abstract void debug2(String msg);

    public abstract void debug2(String loggerName, String msg);

    public abstract void debug2(String loggerName, String msg, Throwable throwable);

    public abstract void debug2(String loggerName, Throwable throwable);

    public abstract void debug3(String msg);

    public abstract void debug3(String loggerName, String msg);

    public abstract void debug3(String loggerName, String msg, Throwable throwable);

    public abstract void debug3(String loggerName, Throwable throwable);

    public abstract void debug4(String msg);

    public abstract void debug4(String loggerName, String msg);

    public abstract void debug4(String loggerName, String msg, Throwable throwable);

    public abstract void debug4(String loggerName, Throwable throwable);

    public abstract void debug5(String msg);

    public abstract void debug5(String loggerName, String msg);

    public abstract void debug5(String loggerName, String msg, Throwable throwable);

    public abstract void debug5(String loggerName, Throwable throwable);

    public abstract void debug6(String msg);

    public abstract void debug6(String loggerName, String msg);

    public abstract void debug6(String loggerName, String msg, Throwable throwable);

    public abstract void debug6(String loggerName, Throwable throwable);

    public abstract void debug7(String msg);

    public abstract void debug7(String loggerName, String msg);

    public abstract void debug7(String loggerName, String msg, Throwable throwable);

    public abstract void debug7(String loggerName, Throwable throwable);

    public abstract void debug8(String msg);

    public abstract void debug8(String loggerName, String msg);

    public abstract void debug8(String loggerName, String msg, Throwable throwable);

    public abstract void debug8(String loggerName, Throwable throwable);

    public abstract void debug9(String msg);

    public abstract void debug9(String loggerName, String msg);

    public abstract void debug9(String loggerName, String msg, Throwable throwable);

    public abstract void debug9(String loggerName, Throwable throwable);

    public abstract void detail(String msg);

    public abstract void detail(String loggerName, String msg);

    public abstract void detail(String loggerName, String msg, Throwable throwable);

    public abstract void detail(String loggerName, Throwable throwable);

    /**
     * A convenience method indicating that the method is about to enter.
     *
     * Uses the logger's tag as the source class.
     *
     * @param method
     */
    public void enter(String method){
        entering(tag, method);
    }
    
    /**
     * A convenience method indicating that the method is about to enter.
     * 
     * Uses the logger's tag as the source class.
     * 
     * @param method
     */
    public void enter(String method, Object... params){
        // params is passed on as the array itself, so the arguments are not wrapped a second time.
        entering(tag, method, params);
    }
    
    /**
     *
     * We have entered a method and we want to log when we enter this
     * method at the debug7 level if method tracing is enabled.
     *
     * @param sourceClass
     *            Name of the class we're logging from.
     * @param method
     *            Name of the method we're in.
     *
     */
    public void entering(String sourceClass, String method) {
        if (debugMethodTracing) {
            debug7(sourceClass, "ENTER: " + method);
        }
    }

    /**
     *
     * We have entered a method. Logged at the debug7 level if method tracing is enabled.
     *
     * @param sourceClass
     *            Name of the class we're logging from.
     * @param method
     *            Name of the method we're in.
     * @param args
     *            The arguments that were passed to the method.
     *
     */
    public void entering(String sourceClass, String method, Object... args) {
        // Logs when either flag is set, so argument tracing alone is enough to produce ENTER
        // lines.
        if (debugMethodTracing || debugMethodTracingWithArgs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("ENTER: ").append(method);
            if (debugMethodTracingWithArgs) {
                buffer.append('(');
                // A null array still produces empty brackets, for example "ENTER: open()". With
                // args a and 3 the line is "ENTER: open(a, 3)".
                if (args != null) {
                    String separator = "";
                    for (Object arg : args) {
                        buffer.append(separator).append(toLogString(arg));
                        separator = ", ";
                    }
                }
                buffer.append(')');
            }
            debug7(sourceClass, buffer.toString());
        }
    }

    public abstract void error(String msg);

    public abstract void error(String loggerName, String msg);

    public abstract void error(String loggerName, String msg, Throwable throwable);

    public abstract void error(String loggerName, Throwable throwable);

    /**
     * A convenience method indicating that the method is about to exit.
     * 
     * Uses the logger's tag as the source class.
     * 
     * @param method
     */
    public void exit(String method){
        exiting(tag, method);
    }
    
    /**
     * A convenience method indicating that the method is about to exit.
     * 
     * Uses the logger's tag as the source class.
     * 
     * @param method
     * @param result  the result returned by the method
     */    
    public void exit(String method, Object result) {
        // A single non-array result selects exiting with one Object, which adds the result only
        // when args tracing is on.
        exiting(tag, method, result);
    }

    /**
     * A convenience method indicating that the method is about to exit.
     * 
     * Uses the logger's tag as the source class.
     * 
     * @param method
     * @param args
     *            values to log, the last one being the return value
     */    
    public void exit(String method, Object... args) {
        // args is an Object[], so the varargs exiting is selected over the single-Object one. That
        // makes the last element the return value.
        exiting(tag, method, args);
    }    
    
    /**
     *
     * We are about to exit a method. Logged at the debug7 level if method tracing is enabled.
     *
     * @param sourceClass
     *            Name of the class we're logging from.
     * @param method
     *            Name of the method we're in.
     *
     */
    public void exiting(String sourceClass, String method) {
        if (debugMethodTracing) {
            debug7(sourceClass, "EXIT: " + method);
        }
    }

    /**
     *
     * We are about to exit a method at the debug7 level. This is a convenience version which
     * takes the return value and formats it into a loggable string.
     *
     * @param sourceClass
     *            Name of the class we're logging from; not used when arguments are traced.
     * @param method
     *            Name of method we're exiting.
     * @param resultValue
     *            The return value to be logged.
     *
     */

    public void exiting(String sourceClass, String method, Object resultValue) {
        if (debugMethodTracingWithArgs) {
            // This branch uses the single-argument debug7, so sourceClass is dropped and the
            // logger's own handling of its tag applies.
            debug7("EXIT: " + method + ", result = " + toLogString(resultValue));
        } else if (debugMethodTracing) {
            debug7(sourceClass, "EXIT: " + method);
        }
    }

    /**
     *
     * We are about to exit a method at the debug7 level.
     *
     * @param sourceClass
     *            Name of the class we're logging from.
     * @param method
     *            Name of method we're exiting.
     * @param args
     *            Values to be logged as a delimited list; the last one is logged as the
     *            return value.
     *
     */
    public void exiting(String sourceClass, String method, Object... args) {
        // Unlike entering, this requires plain tracing. The args flag alone produces no EXIT line.
        if (debugMethodTracing) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("EXIT: ").append(method);
            if (debugMethodTracingWithArgs && args != null && args.length > 0) {
                buffer.append(" (");
                // All elements but the last are listed as arguments. For args (a, b, r) the line
                // is "EXIT: m (a, b) , return = r". A single element gives "EXIT: m () , return =
                // x". An empty array logs just "EXIT: m".
                int count = args.length - 1;
                String separator = "";
                for (int i = 0; i < count; i++) {
                    buffer.append(separator).append(toLogString(args[i]));
                    separator = ", ";
                }
                buffer.append(") ");
                buffer.append(", return = ").append(toLogString(args[count]));
            }
            debug7(sourceClass, buffer.toString());
        }
    }

    /**
     * Returns the tag that will be used on all the log records gotten from this logger unless the
     * tag is overwritten
     *
     * @return The tag used by the Logger currently.
     */
    public String getTag() {
        return tag;
    }

    public abstract void info(String msg);

    public abstract void info(String loggerName, String msg);

    public abstract void info(String loggerName, String msg, Throwable throwable);

    public abstract void info(String loggerName, Throwable throwable);

    public boolean isFeatureUseSecureLogging() {
        return featureUseSecureLogging;
    }

    /**
     * Direct interface to provide the log level via the integer values.
     *
     * @param severity
     *            The severity of the message.
     * @param str
     *            The string to log out.
     *
     */
    public abstract void log(int severity, String str);

    public abstract void log(int severity, String loggerName, String msg);

    public abstract void log(int severity, String loggerName, String msg, Object... args);

    public abstract void log(int severity, String loggerName, String msg, Throwable throwable);

    public abstract void log(int severity, String msg, Object... args);

    public abstract void log(int severity, String msg, Throwable throwable);

    /**
     * Only stores the flag; it takes effect wherever isFeatureUseSecureLogging is read.
     */
    public void setFeatureUseSecureLogging(boolean unifiedLoggar) {
        this.featureUseSecureLogging = unifiedLoggar;
    }

    /**
     *
     * Set the default tag that will be used in all the log records unless the tag is overwritten
     * explicitly.
     *
     * @param tag
     *            The default tag.
     *
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public abstract void warning(String msg);

    public abstract void warning(String loggerName, String msg);

    public abstract void warning(String loggerName, String msg, Throwable throwable);

    public abstract void warning(String loggerName, Throwable throwable);
}
