/*
 * Constructs PostTokenUtils with no arguments each time Koin runs invoke; the scope and parameters
 * are not consulted.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.PostTokenUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PostTokenUtilsDefinition : (Scope, DefinitionParameters) -> PostTokenUtils {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): PostTokenUtils = PostTokenUtils()
}
