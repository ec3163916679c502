/*
 * Returns a new AMLOkHttpClientProviderImpl, built with no arguments, each time Koin calls invoke;
 * neither the scope nor the definition parameters are read.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.cookie.AMLOkHttpClientProviderImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AMLOkHttpClientProviderDefinition : (Scope, DefinitionParameters) -> AMLOkHttpClientProviderImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): AMLOkHttpClientProviderImpl = AMLOkHttpClientProviderImpl()
}
