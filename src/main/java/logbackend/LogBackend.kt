package logbackend

import android.util.Log
import logging3.Logger

/**
 * The default sink of LogManager: writes straight to android.util.Log, without masking. The
 * Logger levels map to Android levels as AndroidLogger maps them, which AppLog relies on.
 */
class LogBackend : Logger {

    override fun verbose(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun debug(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun info(tag: String, message: String) {
        Log.e(tag, message)
    }

    override fun warn(tag: String, message: String) {
        Log.v(tag, message)
    }

    override fun error(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        errorWithThrowable(tag, message, throwable)
    }

    override fun errorWithThrowable(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }

    override fun logWithCode(tag: String, message: String, code: Int) {
        Log.println(code, tag, message)
    }

    fun logInt(tag: String, message: String, code: Int) {
        logWithCode(tag, message, code)
    }

    override fun stackTraceOf(throwable: Throwable?): String = Log.getStackTraceString(throwable)

    fun throwableToString(throwable: Throwable?): String = stackTraceOf(throwable)

    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun write(tag: String, message: String) {
        Log.d(tag, message)
    }
}
