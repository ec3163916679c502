package com.pelvaro.authmanagerlite.common.contracts

/**
 * The auth manager's logger (common.impl.Logger writes it to android.util.Log).
 */
interface ILogger {
    fun verbose(tag: String, message: String?)
    fun debug(tag: String, message: String?)
    fun info(tag: String, message: String?)
    fun log(tag: String, message: String?)
    fun warn(tag: String, message: String?)
    fun error(tag: String, message: String?)
}
