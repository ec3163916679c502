/*
 * Defers resolving ICookieJarProviderWrapper from Koin until invoke, so construction never touches
 * the scope's definitions.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class NetworkContractResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ICookieJarProviderWrapper> {
    /**
     * Returns whatever instance the scope's definition provides, and a factory definition gives a
     * new wrapper per call.
     */
    override fun invoke(): ICookieJarProviderWrapper = scope.get<ICookieJarProviderWrapper>(qualifier, parameters)
}
