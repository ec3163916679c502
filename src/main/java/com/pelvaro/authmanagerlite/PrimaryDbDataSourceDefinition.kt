/*
 * Creates a DSAuthPrimaryDBDataSource through its no-argument constructor on every invoke, so this
 * Koin definition resolves nothing from the scope.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryDBDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PrimaryDbDataSourceDefinition : (Scope, DefinitionParameters) -> DSAuthPrimaryDBDataSource {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): DSAuthPrimaryDBDataSource = DSAuthPrimaryDBDataSource()
}
