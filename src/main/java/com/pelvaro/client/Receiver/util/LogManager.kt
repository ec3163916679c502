/*
 * Hands out either the shared LogBackend instance or the masking AndroidLogger, chosen by
 * useDefaultLogger on each getLogger call.
 */
package com.pelvaro.client.Receiver.util

import android.annotation.SuppressLint
import logbackend.LogBackend
import logging3.Logger

object LogManager {

    private val defaultLogger : Logger = LogBackend()

    @set:SuppressLint("AndroidLogDetector")
    @JvmStatic
    var useDefaultLogger : Boolean = true

    fun getLogger(): Logger = if (useDefaultLogger) defaultLogger else AndroidLogger

}
