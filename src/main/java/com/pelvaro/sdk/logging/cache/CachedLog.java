/*
 * Holds log records (level, tag, message, throwable) in a static list until flushCache is called,
 * then replays them once, in the order they were added, and turns caching off for good. cacheLog
 * appends under cacheLock and returns false once the list has been set to null. flushCache takes
 * the same lock and calls drain, which nulls the list and sends each record either to
 * android.util.Log or to CtxLog, depending on Logger.isNativeLibFailure. The replayed batch is
 * framed by start and end info lines under the tag "LoggingSDK", and a second flush does nothing.
 */
package com.pelvaro.sdk.logging.cache;

import android.util.Log;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;

/**
 * Caches log messages locally until the cache is flushed, then replays them to CtxLog, or to
 * android.util.Log if the native library failed to load.
 *
 */
public class CachedLog {

    /**
     * This list also acts as the on/off switch: non-null means caching is active and null means it
     * has been flushed. Records keep insertion order, so replay order matches call order.
     */
    private static ArrayList<CachedLog> pendingLogs = new ArrayList<CachedLog>();
    /**
     * Guards every change to pendingLogs in cacheLog and flushCache; drain is only called while
     * this lock is held.
     */
    private static Object               cacheLock   = new Object();

    /**
     * One cached record; a null throwable selects the two-argument overloads when it is replayed.
     */
    private Logger.LoggerLevel level;
    private String             tag;
    private String             message;
    private Throwable          throwable;

    private CachedLog(Logger.LoggerLevel l, String t, String m, Throwable th) {
        level = l;
        tag = t;
        message = m;
        throwable = th;
    }

    /**
     * Consumes the ArrayList of cached logs, posting each to CtxLog, or to
     * android.util.Log if the native library failed to load.
     *
     */
    private static void drain() {
        // The list is taken before the field is nulled so records added before the flush are still
        // replayed. Because the caller holds cacheLock, cacheLog cannot add to the detached list
        // after this point.
        ArrayList<CachedLog> logs = pendingLogs;

        // once the list is null, nothing is cached anymore
        pendingLogs = null;

        // On an empty cache no start or end markers are written, but caching is still switched
        // off.
        if (!logs.isEmpty()) {
            // The sink is chosen once per flush from the static flag set by
            // Logger.setNativeLibFailure, so every record in the batch goes to the same sink.
            if (Logger.isNativeLibFailure()) {
                Log.i("LoggingSDK", "Start of cached log messages");
                for (CachedLog cl : logs) {
                    logToAndroidLog(cl);
                }
                Log.i("LoggingSDK", "End of cached log messages");
            } else {
                CtxLog.Info("LoggingSDK", "Start of cached log messages");
                for (CachedLog cl : logs) {
                    logToCtxLog(cl);
                }
                CtxLog.Info("LoggingSDK", "End of cached log messages");
            }
        }
    }

    /**
     * Maps each level to the CtxLog method of the same name; OFF and CRITICAL fall to the default
     * and are replayed as Critical. For example, a DEBUG3 record with a throwable calls
     * Debug3(tag, message, throwable).
     */
    private static void logToCtxLog(CachedLog cl) {
        switch (cl.level) {
        case ERROR:
            if (cl.throwable != null) {
                CtxLog.Error(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Error(cl.tag, cl.message);
            }
            break;
        case WARNING:
            if (cl.throwable != null) {
                CtxLog.Warning(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Warning(cl.tag, cl.message);
            }
            break;
        case INFO:
            if (cl.throwable != null) {
                CtxLog.Info(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Info(cl.tag, cl.message);
            }
            break;

        case DETAIL:
            if (cl.throwable != null) {
                CtxLog.Detail(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Detail(cl.tag, cl.message);
            }
            break;

        case DEBUG1:
            if (cl.throwable != null) {
                CtxLog.Debug1(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug1(cl.tag, cl.message);
            }
            break;

        case DEBUG2:
            if (cl.throwable != null) {
                CtxLog.Debug2(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug2(cl.tag, cl.message);
            }
            break;

        case DEBUG3:
            if (cl.throwable != null) {
                CtxLog.Debug3(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug3(cl.tag, cl.message);
            }
            break;

        case DEBUG4:
            if (cl.throwable != null) {
                CtxLog.Debug4(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug4(cl.tag, cl.message);
            }
            break;

        case DEBUG5:
            if (cl.throwable != null) {
                CtxLog.Debug5(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug5(cl.tag, cl.message);
            }
            break;

        case DEBUG6:
            if (cl.throwable != null) {
                CtxLog.Debug6(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug6(cl.tag, cl.message);
            }
            break;

        case DEBUG7:
            if (cl.throwable != null) {
                CtxLog.Debug7(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug7(cl.tag, cl.message);
            }
            break;

        case DEBUG8:
            if (cl.throwable != null) {
                CtxLog.Debug8(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug8(cl.tag, cl.message);
            }
            break;

        case DEBUG9:
            if (cl.throwable != null) {
                CtxLog.Debug9(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug9(cl.tag, cl.message);
            }
            break;

        case DEBUG10:
            if (cl.throwable != null) {
                CtxLog.Debug10(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Debug10(cl.tag, cl.message);
            }
            break;

        default:
            if (cl.throwable != null) {
                CtxLog.Critical(cl.tag, cl.message, cl.throwable);
            } else {
                CtxLog.Critical(cl.tag, cl.message);
            }
            break;
        }
    }

    /**
     * Saves the log and all its details for later playback.
     *
     * @return true if the log was cached, false once the cache has been flushed.
     *
     * @see CachedLog#drain
     */
    public static boolean cacheLog(Logger.LoggerLevel level, String tag, String message, Throwable throwable) {
        // The unlocked null check is a fast path once the cache has been flushed.
        if (pendingLogs != null) {
            synchronized (cacheLock) {
                // Checked again under the lock because a flush may run between the two checks. If
                // thread A passes the outer check and thread B then flushes, A returns false here
                // instead of dereferencing the now-null list.
                if (pendingLogs != null) {
                    pendingLogs.add(new CachedLog(level, tag, message, throwable));
                    return true;
                }
            }
        }
        // False means the record was not kept, either because the cache was already flushed or
        // because it was flushed during this call.
        return false;
    }

    /**
     * Outputs the cache to the log channel and stops further caching.
     *
     * @see CachedLog#drain
     */
    public static void flushCache() {
        // After a flush, returns at once without taking the lock.
        if (pendingLogs == null) {
            return;
        }

        synchronized (cacheLock) {
            // Checked again under the lock so that two concurrent flushes drain only once; the
            // second one sees null.
            if (pendingLogs != null)
                drain();
        }
    }

    /**
     * android.util.Log has fewer levels, so this mapping collapses them: DETAIL goes to Log.d, all
     * ten DEBUG levels go to Log.v, and OFF and CRITICAL fall to Log.wtf.
     */
    private static void logToAndroidLog(CachedLog cl) {
        switch (cl.level) {
        case ERROR:
            if (cl.throwable != null) {
                Log.e(cl.tag, cl.message, cl.throwable);
            } else {
                Log.e(cl.tag, cl.message);
            }
            break;

        case WARNING:
            if (cl.throwable != null) {
                Log.w(cl.tag, cl.message, cl.throwable);
            } else {
                Log.w(cl.tag, cl.message);
            }
            break;

        case INFO:
            if (cl.throwable != null) {
                Log.i(cl.tag, cl.message, cl.throwable);
            } else {
                Log.i(cl.tag, cl.message);
            }
            break;

        case DETAIL:
            if (cl.throwable != null) {
                Log.d(cl.tag, cl.message, cl.throwable);
            } else {
                Log.d(cl.tag, cl.message);
            }
            break;

        case DEBUG1:
        case DEBUG2:
        case DEBUG3:
        case DEBUG4:
        case DEBUG5:
        case DEBUG6:
        case DEBUG7:
        case DEBUG8:
        case DEBUG9:
        case DEBUG10:
            if (cl.throwable != null) {
                Log.v(cl.tag, cl.message, cl.throwable);
            } else {
                Log.v(cl.tag, cl.message);
            }
            break;

        default:
            if (cl.throwable != null) {
                Log.wtf(cl.tag, cl.message, cl.throwable);
            } else {
                Log.wtf(cl.tag, cl.message);
            }
        }
    }
}
