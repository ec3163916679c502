/*
 * Returns a new DSAuthPrimaryTokenDbOperationHelperImpl on each invoke; the declared type is the
 * implementation class itself, and the Koin scope and parameters are ignored.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryTokenDbOperationHelperImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PrimaryTokenDbOperationHelperDefinition : (Scope, DefinitionParameters) -> DSAuthPrimaryTokenDbOperationHelperImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): DSAuthPrimaryTokenDbOperationHelperImpl = DSAuthPrimaryTokenDbOperationHelperImpl()
}
