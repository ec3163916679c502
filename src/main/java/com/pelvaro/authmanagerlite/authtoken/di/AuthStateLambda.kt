/*
 * Wraps a Koin scope lookup as a no-argument function, so each call resolves an
 * OIDCDiscoveryEndpointRepository from the scope instead of holding one instance.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.oidc.impl.OIDCDiscoveryEndpointRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class AuthStateLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> OIDCDiscoveryEndpointRepository {
    override fun invoke(): OIDCDiscoveryEndpointRepository {
        // The qualifier and the parameter supplier may be null, and both are passed to the lookup
        // as given.
        return this.scope.get(OIDCDiscoveryEndpointRepository::class, this.qualifier, this.parameters)
    }
}
