package com.pelvaro.client.Receiver.common

/**
 * The app's injectable tag-and-message logger (commonModule binds it to AppLogger).
 */
interface Logger {
    fun debug(tag: String, message: String?)
    fun info(tag: String, message: String?)
    fun warn(tag: String, message: String?)
    fun error(tag: String, message: String?)
}
