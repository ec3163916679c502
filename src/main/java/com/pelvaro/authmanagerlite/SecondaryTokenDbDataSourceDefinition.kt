package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.SecondaryTokenDbDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition building SecondaryTokenDbDataSource; no dependencies are resolved from the scope here.
 */
internal object SecondaryTokenDbDataSourceDefinition : (Scope, DefinitionParameters) -> SecondaryTokenDbDataSource {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): SecondaryTokenDbDataSource = SecondaryTokenDbDataSource()
}
