/*
 * Gives Koin a function-typed definition for NGSSessionService, which ServicesModuleDefinition
 * registers as a factory.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NGSSessionServiceFactory : (Scope, DefinitionParameters) -> NGSSessionService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NGSSessionService {
        // Builds a new service on each call and reads nothing from the scope or parameters.
        return NGSSessionService()
    }
}
