package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
Creates new or provdes existing NetworkClient
 */
/** Resolves the network provider from the captured Koin scope. */
internal class NetworkClientFactory(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<AMLNetworkProvider> {
    /**
     * A null qualifier resolves the default AMLNetworkProvider definition; an unregistered type
     * makes Koin throw rather than return null. The return type narrows Function0's so callers
     * of this factory get an AMLNetworkProvider without a cast.
     */
    override operator fun invoke(): AMLNetworkProvider {
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
