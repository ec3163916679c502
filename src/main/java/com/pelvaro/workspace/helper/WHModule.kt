/*
 * Initializes the helper's dependency container once: it rejects non-Application contexts, builds
 * the container from WorkspaceRegistry's modules either through KoinStarter or through WHKoin
 * directly, then stores the client dependency as a container property.
 */
package com.pelvaro.workspace.helper

import android.app.Application
import android.content.Context
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import koin.context.KoinStarter
import org.koin.android.ext.koin.androidContext

object WHModule {

    /**
     * Guarded by the synchronized initialize, so any later call returns without effect, even with
     * different arguments.
     */
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context, useKoinStarter: Boolean, getClientDependency: IWHGetClientDependency) {
        if (!initialized) {
            requireApplicationContext(context)
            if (useKoinStarter) {
                WHKoin.initialize(KoinStarter.startKoin {
                    it.androidContext(context)
                    it.modules(WorkspaceRegistry.instance.getItems())
                }.koin)
            } else {
                WHKoin.initialize(context, WorkspaceRegistry.instance.getItems())
            }
            // Runs after either branch, so both WHKoin.initialize paths must leave WHKoin.koin
            // non-null or this line throws.
            WHKoin.koin!!.setProperty("whGetClientDependencyProperty", getClientDependency)
            initialized = true
        }
    }

    private fun requireApplicationContext(context: Context) {
        if (context is Application) return
        throw IllegalArgumentException("WHModule should be initialized with application context")
    }
}
