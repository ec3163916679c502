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

    // Every lookup deletes the stored entry before reading it, so the returned Optional is empty
    // unless getStoreInput can still supply the store after deletion.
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
