/*
 * Routes log calls through the singleton INSTANCE: first to a native logger, and only when that
 * returns false, to Android's Log and to an optional delegate that receives a JSON NOTIFY message.
 * initialize stores the delegate and obtains a native handle. deinitialize drops both and releases
 * the handle, after which every call takes the fallback path. The RTME flag silences only the
 * Android Log output, while the RTC flag skips both the native call and the delegate.
 * Pre-formatted messages take a parallel path that leaves out the syslog-style prefix.
 */
package com.pelvaro.rtme;

import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RmepLogger {
    /**
     * Used as the MsgId exactly as written and, upper-cased, as the JSON key, so the key reads
     * TERMINAL_LOG_MESSAGE while the MsgId keeps the mixed case.
     */
    private final static String TLM = "Terminal_Log_Message";

    private static final String pName = "com.pelvaro.rtme";

    static {
        // A load failure is only logged, so the class still loads, but invoking any of the native
        // methods below would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("RTMediaEngineSRVNative");
        } catch (UnsatisfiedLinkError e) {
            Log.e("RmepLogger", "Could not load RTMediaEngineSRVNative library", e);
        }
    }

    public static final RmepLogger INSTANCE = new RmepLogger();

    private RmepLoggerDelegate mLogDelegate;

    /**
     * Handle returned by nativeInitLogger; 0 means there is no native logger, which makes both
     * native helpers return false and forces the fallback path.
     */
    private long mNativeLogger = 0;

    private boolean mDisableRTMELogging = false;

    private boolean mDisableRTCLogging = false;

    private RmepLogger() {
    }

    /**
     * Only the five listed priorities reach Log; any other value, such as Log.ASSERT, matches no
     * case and is dropped.
     */
    private void androidLog(int priority, @NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        if (mDisableRTMELogging)
            return;

        switch (priority) {
            case Log.VERBOSE: {
                Log.v(tag, msg, tr);
                break;
            }
            case Log.DEBUG: {
                Log.d(tag, msg, tr);
                break;
            }
            case Log.INFO: {
                Log.i(tag, msg, tr);
                break;
            }
            case Log.WARN: {
                Log.w(tag, msg, tr);
                break;
            }
            case Log.ERROR: {
                Log.e(tag, msg, tr);
                break;
            }
        }
    }

    /**
     * Builds a syslog-like line: package[pid]: timestamp[thread] tag level: msg, for example
     * "com.pelvaro.rtme[1234]: Mar 05 10:02:03.456[main] Cam info: opened", and wraps it as a
     * NOTIFY message.
     */
    private String compose(int priority, @NonNull String tag, @NonNull String msg) {
        String prIdStr = tag;

        StringBuilder prId = new StringBuilder();
        prId.append(pName);
        prId.append("[").append(Process.myPid()).append("]: ");

        SimpleDateFormat msgTSFrmt = new SimpleDateFormat("MMM dd HH:mm:ss.SSS");
        String tStamp = msgTSFrmt.format(new Date());

        StringBuilder msgBody = new StringBuilder();
        msgBody.append(prId.toString());
        msgBody.append(tStamp).append("[").append(Thread.currentThread().getName()).append("] ");
        // getPriorityStr already ends in ": ", so msg is appended directly, giving "... Cam info:
        // opened".
        msgBody.append(prIdStr).append(" ").append(getPriorityStr(priority));
        msgBody.append(msg);

        return compose(msgBody.toString());
    }

    /**
     * The throwable never reaches the native logger. Only when native logging reports false (RTC
     * disabled, no handle, or the native side returns false) does the message go to Android Log
     * and to the delegate.
     */
    private void log(int priority, @NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        if (nativeJniLog(priority, tag, msg) == false) {
            androidLog(priority, tag, msg, tr);
            rmepMessageLog(priority, tag, msg);
        }
    }

    /**
     * Synchronized with deinitialize, so the handle cannot be released between the zero check and
     * its use in nativeLogMessage.
     */
    private synchronized boolean nativeJniLog(int priority, @NonNull String tag, @NonNull String msg) {
        return (mDisableRTCLogging || mNativeLogger == 0) ? false :
                nativeLogMessage(mNativeLogger, tag, priority, msg);
    }

    private synchronized boolean nativeJniLogPF(@NonNull String tag, int priority, @NonNull String msg) {
        return (mDisableRTCLogging || mNativeLogger == 0) ? false :
                nativeLogMessagePF(mNativeLogger, tag, priority, msg);
    }

    /**
     * The delegate receives the fully composed line, prefix plus NOTIFY wrapper. Nothing is sent
     * while no delegate is set.
     */
    private void rmepMessageLog(int priority, @NonNull String tag, @NonNull String msg) {
        if (mDisableRTCLogging)
            return;

        if (mLogDelegate != null) {
            mLogDelegate.onTerminalLogMessage(compose(priority, tag, msg));
        }
    }

    /**
     * Unlike rmepMessageLog, msg is wrapped as it is, with no package, pid, timestamp, tag or
     * level prefix.
     */
    private void rmepMessageLogPF(@NonNull String msg) {
        if (mDisableRTCLogging)
            return;

        if (mLogDelegate != null) {
            mLogDelegate.onTerminalLogMessage(compose(msg));
        }
    }

    public void d(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    /**
     * Repeat calls are harmless: after the first call the handle is 0, so nativeReleaseLogger is
     * skipped.
     */
    public synchronized void deinitialize() {
        mLogDelegate = null;
        if (mNativeLogger != 0) {
            nativeReleaseLogger(mNativeLogger);
        }
        mNativeLogger = 0;
    }

    public void e(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    @Override
    protected void finalize() {
        deinitialize();
    }

    public void i(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    /**
     * Calling this again after deinitialize re-enables the native path with a fresh handle.
     */
    public void initialize(RmepLoggerDelegate logDelegate) {
        mLogDelegate = logDelegate;
        mNativeLogger = nativeInitLogger();
    }

    /**
     * Arguments come in the order tag, priority, msg, unlike the level methods. The fallback
     * passes a null throwable to Android Log.
     */
    public void sendLogPreFormatted(@NonNull String tag, int priority, @NonNull String msg) {
        if (nativeJniLogPF(tag, priority, msg) == false) {
            androidLog(priority, tag, msg, null);
            rmepMessageLogPF(msg);
        }
    }

    public void setDisableRTCLogging(boolean disableRTCLogging) {
        mDisableRTCLogging = disableRTCLogging;
    }

    public void setDisableRTMELogging(boolean disableRTMELogging) {
        mDisableRTMELogging = disableRTMELogging;
    }

    public void v(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public void w(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    /**
     * The wtf overloads bypass both disable flags, the native logger and the delegate, and call
     * Log.wtf directly.
     */
    public void wtf(@NonNull String tag, @NonNull String msg) {
        Log.wtf(tag, msg);
    }

    public void d(@NonNull String tag, @NonNull String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public void e(@NonNull String tag, @NonNull String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public void i(@NonNull String tag, @NonNull String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public void v(@NonNull String tag, @NonNull String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public void w(@NonNull String tag, @NonNull String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public void wtf(@NonNull String tag, @NonNull Throwable tr) {
        Log.wtf(tag, tr);
    }

    public void wtf(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
        Log.wtf(tag, msg, tr);
    }

    /**
     * For msg "hi" the JSON is {"TERMINAL_LOG_MESSAGE":"hi"}, 29 characters, so the header reads
     * PayloadSize:31. Any JSONException yields an empty string.
     */
    private String compose(String msg) {
        try {
            JSONObject json = new JSONObject();

            json.put(TLM.toUpperCase(Locale.ROOT), msg);

            String jsonSrt = json.toString();
            int size = jsonSrt.length();

            StringBuilder messageBuf = new StringBuilder();
            messageBuf.append("NOTIFY MsgId:").append(TLM);
            // The size is the JSON string length in UTF-16 chars plus 2, not a byte count.
            messageBuf.append(" PayloadSize:").append(size + 2);
            messageBuf.append(" ContentType:application/json\r\n");
            messageBuf.append(jsonSrt).append("\r\n\r\n");

            return messageBuf.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * VERBOSE is reported as "trace: ". Any priority outside the five known ones, including
     * ASSERT, yields "unknown: ".
     */
    private String getPriorityStr(int priority) {
        String pr = "unknown: ";

        switch (priority) {
            case Log.VERBOSE:
                pr = "trace: ";
                break;

            case Log.DEBUG:
                pr = "debug: ";
                break;

            case Log.INFO:
                pr = "info: ";
                break;

            case Log.WARN:
                pr = "warning: ";
                break;

            case Log.ERROR:
                pr = "error: ";
                break;
        }

        return pr;
    }

    private native long nativeInitLogger();

    private native boolean nativeLogMessage(long logger, @NonNull String tag, int priority, @NonNull String msg);

    private native boolean nativeLogMessagePF(long logger, @NonNull String tag, int priority, @NonNull String msg);

    private native void nativeReleaseLogger(long logger);
}
