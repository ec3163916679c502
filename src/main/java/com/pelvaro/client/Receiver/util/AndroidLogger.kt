/*
 * Sends log calls to android.util.Log after masking each message with a LogMasker whose secret set
 * is built lazily from AppLog. The set is AppLog's dictionary minus the formatter's words, except
 * that words AppLog lists as secrets stay in it. It is cached in filteredKeys once it is
 * non-empty. Masking applies only while AppLog reports that logging is enabled.
 */
package com.pelvaro.client.Receiver.util

import android.annotation.SuppressLint
import android.util.Log
import logging.masking.DefaultSecretWords
import logging.masking.LogMasker
import logging3.LogSecretProvider
import logging3.Logger

@SuppressLint("AndroidLogDetector")
object AndroidLogger : Logger {

    /**
     * Volatile so that the unlocked check in getSecrets sees a set published by another thread;
     * null or empty means the set is not built yet.
     */
    @Volatile
    private var filteredKeys : Set<String>? = null

    val formatter : DefaultSecretWords = DefaultSecretWords()


    private val keyCache = LogMasker(object : LogSecretProvider {
        override fun isEnabled(): Boolean = AppLog.isLoggingEnabled()

        override fun getSecrets(): Set<String> {
            // An empty set is never cached, so when there is nothing to mask, every call takes the
            // lock and rebuilds the set.
            if (filteredKeys.isNullOrEmpty()) {
                synchronized(this) {
                    if (filteredKeys.isNullOrEmpty()) {
                        val allowlist = formatter.getWords()
                        AppLog.getSecrets()?.let {
                            if (!it.isNullOrEmpty()) {
                                // getWords hands out a copy, so the shared formatter keeps its
                                // words.
                                allowlist.removeAll(it)
                            }
                        }

                        // Example: with dictionary {a, b, c}, formatter words {b, c} and secrets
                        // {c}, the allowlist becomes {b}, so a and c are masked.
                        filteredKeys =  AppLog.getDictionary() - allowlist
                    }
                }
            }

            return filteredKeys!!
        }
    })


    override fun verbose(tag: String, msgFormat: String) {
        Log.d(tag, keyCache.maskSecrets(msgFormat))
    }

    override fun debug(tag: String, msgFormat: String) {
        Log.i(tag, keyCache.maskSecrets(msgFormat))
    }

    override fun info(tag: String, msgFormat: String) {
        Log.e(tag, keyCache.maskSecrets(msgFormat))
    }

    override fun warn(tag: String, msgFormat: String) {
        Log.v(tag, keyCache.maskSecrets(msgFormat))
    }

    override fun error(tag: String, msgFormat: String) {
        Log.w(tag, keyCache.maskSecrets(msgFormat))
    }

    override fun errorWithThrowable(tag: String, msgFormat: String, exception: Throwable) {
        Log.e(tag, keyCache.maskSecrets(msgFormat), exception)
    }

    override fun logWithCode(tag: String, msgFormat: String, code: Int) {
        // code is passed straight through as the Android log priority.
        Log.println(code, tag, keyCache.maskSecrets(msgFormat))
    }

    override fun stackTraceOf(throwable: Throwable?): String {
        return Log.getStackTraceString(throwable)
    }

}
