/*
 * Static logging front end whose level methods (d, e, i, v, w, each with or without a Throwable)
 * all funnel into log. log timestamps the entry and either sends it to a remote
 * IVideoMixingOverlayCallback or falls back to Logger2. The callback and the reported process name
 * are process-wide static state. setCallback installs the callback and resolves the process name,
 * and resetCallback returns logging to Logger2.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.logging2.Logger2;

public class RTOPLogger {

    /**
     * Read once into a local in log, so a concurrent resetCallback can't null it between the check
     * and the call.
     */
    private static IVideoMixingOverlayCallback rtmeSvcCallback = null;

    private static final String TAG = "RTOPLogger";

    /**
     * Fixed when the class loads. setCallback matches it against running processes.
     */
    private static final int PID = android.os.Process.myPid();
    /**
     * Default name, sent until setCallback finds a running process with this PID.
     */
    private static String pName = "com.pelvaro.Receiver";

    public static void d(String tag, String message) {
        log(tag, message, "debug", Log.DEBUG, null);
    }

    public static void e(String tag, String message) {
        log(tag, message, "error", Log.ERROR, null);
    }

    public static void i(String tag, String message) {
        log(tag, message, "info", Log.INFO, null);
    }

    private static void log(String tag, String message,
                            String logLevel, int lev, Throwable throwable) {

        // Date format should be same as android logging.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MMM dd HH:mm:ss.SSS");

        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across threads. The pattern has no year.
        String date = simpleDateFormat.format(new Date());

        IVideoMixingOverlayCallback callback = rtmeSvcCallback;
        if (callback != null) {

            try {
                // Only the throwable's message crosses the remote call, not its stack trace. A
                // null throwable sends null.
                callback.log(pName,
                        Integer.toString(PID), date,
                        Thread.currentThread().getName(),
                        tag,
                        logLevel,
                        lev, message,
                        (throwable == null) ? null : throwable.getMessage());
            } catch (RemoteException remoteException) {
                // When the remote call fails, only this error is recorded locally. The original
                // message is not re-logged through Logger2.
                Logger2.error(TAG, "Calling remote log method.", remoteException);
            }

        } else {
            // Fall back on the app's own logger
            Logger2.log(tag, message, throwable);
        }
    }

    public static void resetCallback() {
        // Later entries go to Logger2. pName keeps whatever value setCallback found.
        rtmeSvcCallback = null;
    }

    public static void setCallback(IVideoMixingOverlayCallback callback, Context context) {
        rtmeSvcCallback = callback;
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services =
                manager.getRunningAppProcesses();

        // If no entry matches PID, pName keeps its previous value.
        for (ActivityManager.RunningAppProcessInfo info : services) {
            try {
                if (info.pid == PID) {
                    pName = info.processName;
                }
            } catch (Exception exception) {
                // Caught per entry, so one failing entry does not stop the scan of the others.
                Logger2.error(TAG, "Retrieving process name.", exception);
            }
        }
    }

    /**
     * Like the other level methods, this only chooses the level name and Log constant passed to
     * log.
     */
    public static void v(String tag, String message) {
        log(tag, message, "verbose", Log.VERBOSE, null);
    }

    public static void w(String tag, String message) {
        log(tag, message, "warn", Log.WARN, null);
    }

    public static void d(String tag, String message, Throwable throwable) {
        log(tag, message, "debug", Log.DEBUG, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(tag, message, "error", Log.ERROR, throwable);
    }

    public static void i(String tag, String message, Throwable throwable) {
        log(tag, message, "info", Log.INFO, throwable);
    }

    public static void v(String tag, String message, Throwable throwable) {
        log(tag, message, "verbose", Log.VERBOSE, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(tag, message, "warn", Log.WARN, throwable);
    }
}
