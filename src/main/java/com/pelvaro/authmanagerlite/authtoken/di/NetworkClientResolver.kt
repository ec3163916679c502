/*
 * Module-internal function that fetches AMLNetworkProvider from the captured Koin scope whenever
 * it is invoked.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class NetworkClientResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<AMLNetworkProvider> {
    /**
     * The qualifier and parameters are forwarded unchanged, so a null qualifier selects the
     * default definition.
     */
    override fun invoke(): AMLNetworkProvider = scope.get<AMLNetworkProvider>(qualifier, parameters)
}
