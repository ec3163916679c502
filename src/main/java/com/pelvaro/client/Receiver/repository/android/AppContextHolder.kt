/*
 * Holds a single process-wide application Context that init sets and getAppContext reads. init
 * uses double-checked locking on a volatile field, so only the first successful call takes effect.
 */
package com.pelvaro.client.Receiver.repository.android

import android.app.Application
import android.content.Context

class AppContextHolder private constructor(private val appContext: Context) {

    companion object {
        @Volatile
        private var instance: AppContextHolder? = null

        /**
         * Throws if init has not run yet.
         */
        fun getAppContext(): Context {
            return instance!!.appContext
        }

        fun init(context: Context) {
            if (instance == null) {
                synchronized(AppContextHolder::class.java) {
                    if (instance == null) {
                        if (context is Application) {
                            instance = AppContextHolder(context)
                        } else {
                            throw IllegalArgumentException("Non application context passed...")
                        }
                    }
                }
            }
        }
    }
}
