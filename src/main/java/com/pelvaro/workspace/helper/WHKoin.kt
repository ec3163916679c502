package com.pelvaro.workspace.helper

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

internal object WHKoin {

    private var wrapper: WHKoinWrapper? = null

    /**
     * Null until initialize has run at least once.
     */
    val koin: Koin?
        get() = wrapper?.koin

    @Synchronized
    fun initialize(context: Context, modules: List<Module>) {
        // Only the first call builds Koin. Later calls are ignored, even when they pass another
        // context or module list.
        if (wrapper == null) {
            val koin = koinApplication {
                androidLogger(Level.DEBUG)
                androidContext(context)
                modules(modules)
            }.koin

            wrapper = WHKoinWrapper(koin)
        }
    }

    /** Takes a Koin started elsewhere (the app's KoinStarter), under the same first-call rule. */
    @Synchronized
    fun initialize(koin: Koin) {
        if (wrapper == null) {
            wrapper = WHKoinWrapper(koin)
        }
    }

    internal data class WHKoinWrapper(val koin: Koin)
}
