package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.impl.DSAuthDBDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition building DSAuthDBDataSource; no dependencies are resolved from the scope here.
 */
internal object C2DClosure9 : (Scope, DefinitionParameters) -> DSAuthDBDataSource {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): DSAuthDBDataSource = DSAuthDBDataSource()
}
