/*
 * Returns a new DSAuthUtils per invoke as a Koin definition; it takes no dependencies from the
 * scope or parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DSAuthUtilsDefinition : (Scope, DefinitionParameters) -> DSAuthUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): DSAuthUtils = DSAuthUtils()
}
