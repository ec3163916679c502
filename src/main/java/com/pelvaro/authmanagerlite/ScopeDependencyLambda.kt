/*
 * Wraps a Koin scope, qualifier and parameters as a no-argument function that returns an
 * OAuthTokenRepository when invoked.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Lazily resolves the OAuthTokenRepository instance from the given Koin scope.
internal class ScopeDependencyLambda(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> OAuthTokenRepository {

    override fun invoke(): OAuthTokenRepository {
        // Each call asks the scope again instead of caching, and passes a null qualifier or
        // parameters on unchanged.
        return scope.get<OAuthTokenRepository>(OAuthTokenRepository::class, qualifier, parameters)
    }
}
