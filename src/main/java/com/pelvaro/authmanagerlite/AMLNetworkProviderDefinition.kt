/*
 * Builds the network provider for Koin from the String stored under the scope property
 * "retrofitBaseUrl"; the definition parameters are never read.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AMLNetworkProviderDefinition : (Scope, DefinitionParameters) -> AMLNetworkProvider {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): AMLNetworkProvider = AMLNetworkProvider(rootScope.getProperty<String>("retrofitBaseUrl"))
}
