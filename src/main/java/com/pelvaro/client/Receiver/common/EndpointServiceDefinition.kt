/*
 * Gives Koin an IApiService.StoreApi as a function object that matches its (Scope,
 * DefinitionParameters) definition signature.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class EndpointServiceDefinition : (Scope, DefinitionParameters) -> IApiService.StoreApi {
    /**
     * Each call delegates to DependencyFactory.createStoreFrontApi; the scope and parameters play
     * no part.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): IApiService.StoreApi = DependencyFactory.createStoreFrontApi()
}
