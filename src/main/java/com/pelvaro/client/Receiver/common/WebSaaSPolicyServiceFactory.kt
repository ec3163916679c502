/*
 * Koin definition for WebSaaSPolicyService, passed unqualified to m.factory in
 * ServicesModuleDefinition so each lookup creates a new service.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.repository.stores.api.storefront.WebSaaSPolicyService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object WebSaaSPolicyServiceFactory : (Scope, DefinitionParameters) -> WebSaaSPolicyService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): WebSaaSPolicyService {
        // Takes no arguments from the parameters.
        return WebSaaSPolicyService()
    }
}
