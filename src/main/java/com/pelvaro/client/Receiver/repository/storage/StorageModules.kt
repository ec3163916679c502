/*
 * Registers the storage Koin modules, either by starting Koin with them or by adding them to a
 * Koin instance that is already running.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.Context
import koin.context.KoinHolder
import koin.context.KoinStarter
import org.koin.core.module.Module
import org.koin.android.ext.koin.androidContext
import java.util.Optional
import org.koin.core.qualifier.named

object StorageModules{

    @JvmStatic
    fun loadModules(context: Context, enableStartKoin: Boolean) {
        if(enableStartKoin) {
            KoinStarter.startKoin {
                it.androidContext(context)
                it.modules(StorageModules.modules)
            }
        } else if(!hasStoreWrapperDefinition()) {
            KoinStarter.loadModules(modules)
        }
    }

    fun hasStoreWrapperDefinition(): Boolean {
       // Any null link in this chain, such as when no Koin application exists yet, yields null and
       // therefore false.
       return KoinHolder.getApplication()?.koin?.rootScope?.beanRegistry?.findDefinition(named(storeWrapperOptionalKey), Optional::class) != null
    }

    const val storeWrapperOptionalKey = "StoreWrapperOptional"
    const val storeRepositoryKey: String = "StoreRepository"
    val modules: List<Module>
        get() = listOf(storeRepositoryModules)
}
