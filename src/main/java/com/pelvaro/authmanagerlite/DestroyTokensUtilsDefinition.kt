/*
 * Builds a DestroyTokensUtils with its no-argument constructor on each invoke, reading nothing
 * from the Koin scope or the definition parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DestroyTokensUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DestroyTokensUtilsDefinition : (Scope, DefinitionParameters) -> DestroyTokensUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): DestroyTokensUtils = DestroyTokensUtils()
}
