package com.pelvaro.workspace.helper

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.logger.Level

internal object WHKoin {

    private var wrapper: WHKoinWrapper? = null

    /**
     * Null until initialize has run at least once.
     */
    val koin: Koin?
        get() = wrapper?.koin

    @Synchronized
    fun initialize(context: Context, modules: List<lj.a_2>) {
        // Only the first call builds Koin. Later calls are ignored, even when they pass another
        // context or module list.
        if (wrapper == null) {
            val koin = qj.a_2.a {
                androidLogger(Level.DEBUG)
                androidContext(context)
                modules(modules)
            }.koin

            wrapper = WHKoinWrapper(koin)
        }
    }

    internal data class WHKoinWrapper(val koin: Koin)
}
