/*
 * Sends the auth manager's log lines to Android's log at the level each method names, under the
 * tag the caller passes.
 */
package com.pelvaro.authmanagerlite.common.impl

import android.util.Log
import com.pelvaro.authmanagerlite.common.contracts.ILogger

/**
 * The auth manager's ILogger: android.util.Log under the caller's tag; log is info.
 */
class Logger : ILogger {
    override fun verbose(tag: String, message: String?) {
        // A null message is logged as the text "null", since Kotlin's toString on a null reference
        // returns that string rather than throwing.
        Log.v(tag, message.toString())
    }

    override fun debug(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }

    override fun info(tag: String, message: String?) {
        Log.i(tag, message.toString())
    }

    /**
     * log has no level of its own and goes through info.
     */
    override fun log(tag: String, message: String?) = info(tag, message)

    override fun warn(tag: String, message: String?) {
        Log.w(tag, message.toString())
    }

    override fun error(tag: String, message: String?) {
        Log.e(tag, message.toString())
    }

    companion object {
        @JvmStatic
        val instance: Logger = Logger()
    }
}
