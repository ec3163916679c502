/*
 * Holds a Koin scope, qualifier and parameters and, on each invoke, asks that scope for the nested
 * IApiService.StoreApi binding.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.repository.stores.api.IApiService

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope
import org.koin.core.qualifier.Qualifier

class SFAuthDomainRefreshStoreApiProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        // The result comes back untyped as Any?, so the caller casts it.
        return  scope.get(IApiService.StoreApi::class, qualifier , parameters)
    }
}
