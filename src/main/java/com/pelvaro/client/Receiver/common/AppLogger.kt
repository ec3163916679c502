package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.util.AppLog

/**
 * The Logger that the app injects, also called directly; it writes through AppLog.
 */
object AppLogger : Logger {
    override fun debug(tag: String, message: String?) = AppLog.debug(tag, message.toString())

    override fun info(tag: String, message: String?) = AppLog.info(tag, message.toString())

    override fun warn(tag: String, message: String?) = AppLog.warn(tag, message.toString())

    override fun error(tag: String, message: String?) = AppLog.error(tag, message.toString())

    @JvmStatic
    fun verbose(tag: String, message: String?) = AppLog.verbose(tag, message.toString())

    @JvmStatic
    fun log(tag: String, message: String?) = info(tag, message)
}
