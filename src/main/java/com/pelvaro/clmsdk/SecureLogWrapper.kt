package com.pelvaro.clmsdk

import android.util.Log

/** The lease library's log: lines go to the Android log under the library's tag. */
object SecureLogWrapper {
    private const val PREFIX = "CLMSDK-"

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(PREFIX + tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(PREFIX + tag, message)
    }
}
