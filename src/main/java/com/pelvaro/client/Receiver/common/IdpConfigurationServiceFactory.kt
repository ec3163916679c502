/*
 * Koin definition that ServicesModuleDefinition registers as a factory, so every lookup of
 * IdpConfigurationService gets its own object.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.repository.stores.api.storefront.IdpConfigurationService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object IdpConfigurationServiceFactory : (Scope, DefinitionParameters) -> IdpConfigurationService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IdpConfigurationService {
        // Reads nothing from the scope or parameters.
        return IdpConfigurationService()
    }
}
