package com.pelvaro.client.Receiver.logger.utils

import com.pelvaro.client.Receiver.util.AppLog
import java.io.Closeable
import java.io.IOException

/** Closes the streams of the log screens; a close that fails is logged (close) or ignored (closeQuietly). */
object IoUtils {
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            AppLog.errorWithThrowable("IoUtils", "close failed", e)
        }
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // a failed close leaves nothing to do
        }
    }
}
