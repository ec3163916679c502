/*
 * Builds a DSAuthSecTokenDbOperationHelperImpl with its no-argument constructor on each invoke;
 * its return type is that concrete class, and neither argument is read.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.di.DSAuthSecTokenDbOperationHelperImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SecTokenDbOperationHelperDefinition : (Scope, DefinitionParameters) -> DSAuthSecTokenDbOperationHelperImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): DSAuthSecTokenDbOperationHelperImpl = DSAuthSecTokenDbOperationHelperImpl()
}
