/*
 * Registers the download-related Koin definitions, either by starting Koin with them or by adding
 * them to a running Koin. Whether the named WebViewDownloadManager definition already exists
 * decides if loading is skipped.
 */
package com.pelvaro.client.Receiver.ui.downloads

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object DownloadModule {
    @JvmStatic
    fun loadModules(context: Context, isKoinNotStarted: Boolean) {
        // Trusts the caller's flag; this path does not look at GlobalContext.
        if (isKoinNotStarted) {
            startKoin {
                androidContext(context)
                modules(getModules())
            }
        } else if (!isWebViewDownloadManagerAvailable()) {
            // load the module only if the WebViewDownloadManager definition is not registered yet
            loadKoinModules(getModules())
        }
    }

    /**
     * False when no global Koin exists, since getOrNull then yields null, or when no definition
     * with that name and type is registered.
     */
    fun isWebViewDownloadManagerAvailable(): Boolean {
        return GlobalContext.getOrNull()?.koin
                ?.rootScope
                ?.beanRegistry
                ?.findDefinition(named("webviewDownloadManager"), WebViewDownloadManager::class) != null
    }

    fun getModules(): List<Module> {
        return listOf(downloadModule)
    }
}
