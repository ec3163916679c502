/*
 * Creates a new AMLOkHttpClientCookieJarImpl with no arguments on every call to invoke, taking
 * nothing from the Koin scope or the definition parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.cookie.AMLOkHttpClientCookieJarImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AMLOkHttpClientCookieJarDefinition : (Scope, DefinitionParameters) -> AMLOkHttpClientCookieJarImpl {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): AMLOkHttpClientCookieJarImpl = AMLOkHttpClientCookieJarImpl()
}
