package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import org.koin.core.definition.Definition

/**
 * Provides StoreRepository
 */
internal val StoreRepositoryDefinition: Definition<IStoreRepository> = {
    StoreRepositoryImpl.getInstance()
}
