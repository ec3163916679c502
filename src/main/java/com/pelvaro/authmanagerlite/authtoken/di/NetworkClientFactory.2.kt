package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
Creates new or provdes existing NetworkClient
 */
internal class NetworkClientFactory(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<AMLNetworkProvider> {
    /**
     * A null qualifier resolves the default AMLNetworkProvider definition; an unregistered type
     * makes Koin throw rather than return null.
     */
    override fun invoke(): AMLNetworkProvider {
        return scope.get(qualifier, parameters)
    }
}
