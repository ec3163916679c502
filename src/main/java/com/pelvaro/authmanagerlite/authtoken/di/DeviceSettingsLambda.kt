/*
 * Each invoke resolves an OAuthTokenRepository from the captured Koin scope, using the stored
 * qualifier and parameter supplier, so the repository is obtained only when the function runs.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class DeviceSettingsLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> OAuthTokenRepository {
    override fun invoke(): OAuthTokenRepository {
        return this.scope.get(OAuthTokenRepository::class, this.qualifier, this.parameters)
    }
}
