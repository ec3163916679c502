/*
 * Constructs a new TokenContentUtils each time Koin calls invoke, without reading the scope or the
 * definition parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.TokenContentUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TokenContentUtilsDefinition : (Scope, DefinitionParameters) -> TokenContentUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): TokenContentUtils = TokenContentUtils()
}
