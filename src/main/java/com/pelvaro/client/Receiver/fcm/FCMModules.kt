package com.pelvaro.client.Receiver.fcm

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Loads the push-notification modules (schedulers, parsers, common, device registration, tunnel),
 * in the same way as the app's other module holders.
 */
object FCMModules {
    fun getModules(): List<Module> = listOf(schedulerModule, notificationParserModule, commonModules, drsModules, tunnelModules)

    // True when the root scope already holds the named scheduler, so the modules were loaded.
    private fun isLoaded(): Boolean =
        GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry
            ?.findDefinition(named(defaultIOScheduler), io.reactivex.Scheduler::class) != null

    @JvmStatic
    fun loadModules(context: Context, startNewKoin: Boolean) {
        if (startNewKoin) {
            startKoin {
                androidContext(context)
                modules(getModules())
            }
        } else if (!isLoaded()) {
            loadKoinModules(getModules())
        }
    }
}
