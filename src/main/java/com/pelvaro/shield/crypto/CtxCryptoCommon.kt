/*
 * Splits byte arrays into fixed-size chunks and sends crypto error messages to both the Android
 * log and AppLogger under one tag. The two native-facing entry points add a fixed prefix and then
 * call the matching Kotlin logger, so errors from native code take the same logging path.
 */
package com.pelvaro.shield.crypto

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.Keep
import display.AppLogger
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.min

@Keep
class CtxCryptoCommon {

    @Keep
    companion object {

        /**
         * The last chunk holds the remainder: 10 bytes with chunksize 4 give chunks of 4, 4 and 2,
         * and an empty source gives an empty list. chunksize must be above zero for start to
         * advance.
         */
        fun divideArray(source: ByteArray, chunksize: Int): List<ByteArray> {
            val result = ArrayList<ByteArray>()
            var start = 0
            while (start < source.size) {
                val end = min(source.size, start + chunksize)
                result.add(source.copyOfRange(start, end))
                start += chunksize
            }

            return result
        }

        @SuppressLint("AndroidLogDetector")
        fun logCryptoException(message: String) {
            Log.e("CtxAndroidShld", message)
            AppLogger.info("CtxAndroidShld", message)
        }

        @SuppressLint("AndroidLogDetector")
        fun logCryptoException(message: String, e: Throwable) {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val stackTrace = sw.toString()
            Log.e("CtxAndroidShld", message + " " + stackTrace)
            AppLogger.error("CtxAndroidShld", message, e)
        }

        @Keep
        @JvmStatic
        @Suppress("unused")
        fun logCryptoExceptionFromCpp(throwable: Throwable) {
            logCryptoException("Exception in CPP Crypto ", throwable)
        }

        @Keep
        @JvmStatic
        @Suppress("unused")
        fun logStrCryptoExceptionFromCpp(nativeExceptionStr: String) {
            logCryptoException("Exception in CPP Crypto $nativeExceptionStr")
        }
    }
}
