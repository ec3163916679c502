/*
 * Provides IStoreRepository lazily through a no-argument function backed by a Koin scope lookup.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class StoreRepositoryResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> IStoreRepository {
    override fun invoke(): IStoreRepository {
        // The scope is queried on every call, so nothing is cached here.
        return scope.get(IStoreRepository::class, qualifier, parameters)
    }
}
