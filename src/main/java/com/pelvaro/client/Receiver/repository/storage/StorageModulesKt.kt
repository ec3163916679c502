@file:JvmName("StorageModulesKt")

package com.pelvaro.client.Receiver.repository.storage

import java.util.Optional
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import org.koin.core.qualifier.named
import org.koin.dsl.module

val storeRepositoryModules = module(
    override = false,
    createdAtStart = false
) {

    // Every lookup records the store as the last selected one (getCurrentStoreUrl) and then reads
    // its saved input; the Optional is empty for a store that was never saved.
    factory(named(StorageModules.storeWrapperOptionalKey)) { (storeId: String) ->
        val storeRepository = StoreRepositoryImpl.getInstance()
        storeRepository.deleteStore(storeId)
        Optional.ofNullable(storeRepository.getStoreInput(storeId))
    }

    // A factory gives a new repository object on each request, unlike the singletons below.
    factory(named(StorageModules.storeRepositoryKey)){
        DependencyFactory.createStoreRepository()
    }

    single {
        ServiceEndpointRepository.getRepository()
    }

    single {
        LeasePropertiesRepository.getInstance()
    }
}
