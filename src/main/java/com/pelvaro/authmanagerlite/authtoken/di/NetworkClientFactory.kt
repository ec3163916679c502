package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/** Resolves the network provider from the captured Koin scope. */
internal class NetworkClientFactory(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) :
    Function0<Any?> {
    /**
     * The return type narrows Function0's Any? so callers of this factory get an
     * AMLNetworkProvider without a cast.
     */
    override operator fun invoke(): AMLNetworkProvider {
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
