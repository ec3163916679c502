/*
 * Registers the UI Koin module, which supplies FileChooserHelper under the "handleIntentUtils"
 * name. It either starts Koin with that module or adds the module to a Koin instance that is
 * already running.
 */
package com.pelvaro.client.Receiver.ui

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import com.pelvaro.client.Receiver.ui.utils.FileChooserHelper

object UiModule {
    @JvmStatic
    fun loadModules(context: Context, fullStart: Boolean) {
        // A full start always starts Koin. Otherwise the module is loaded only when the named
        // definition is not yet registered, so repeated partial loads add nothing.
        if (fullStart || !hasHandleIntentUtils())
            if (fullStart) startKoin { androidContext(context); modules(getModules()) }
            else loadKoinModules(getModules())
    }

    fun hasHandleIntentUtils() = GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry
        ?.findDefinition(named("handleIntentUtils"), FileChooserHelper::class) != null

    fun getModules(): List<Module> = listOf(uiModule)
}
