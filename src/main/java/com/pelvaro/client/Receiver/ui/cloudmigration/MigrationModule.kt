/*
 * Registers the cloud migration Koin module, either by starting a new Koin container or by adding
 * it to the one already running. Before adding, isCloudHelperRegistered looks for a
 * CloudMigrationHelper definition named "cloudMigrationHelper", so repeated calls do not load the
 * module twice.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration

import android.content.Context
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object MigrationModule {
    fun getModules(): List<Module> {
        return listOf(cloudModule)
    }

    fun isCloudHelperRegistered(): Boolean {
        // getOrNull returns null before Koin starts, and the chain then yields false.
        val definition = GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry?.findDefinition(named("cloudMigrationHelper"), CloudMigrationHelper::class)
        return definition != null
    }

    /**
     * Lets Java callers invoke MigrationModule.loadMigrationModule without going through INSTANCE.
     */
    @JvmStatic
    fun loadMigrationModule(context: Context, startNewKoin: Boolean) {
        // startKoin throws if a global Koin container already exists, so this branch suits only a
        // first start; it does not run the registration check.
        if (startNewKoin) {
            startKoin {
                androidContext(context)
                modules(getModules())
            }
        } else if (!isCloudHelperRegistered()) {
            loadKoinModules(getModules())
        }
    }
}
