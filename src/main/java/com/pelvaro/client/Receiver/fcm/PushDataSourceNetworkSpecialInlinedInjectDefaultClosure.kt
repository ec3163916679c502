package com.pelvaro.client.Receiver.fcm

import auth.AuthTokenService
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Each call looks up AuthTokenService in the scope again. Koin throws when no definition matches.
 */
class PushDataSourceNetworkSpecialInlinedInjectDefaultClosure(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> AuthTokenService {
    override fun invoke(): AuthTokenService {
        return scope.get(AuthTokenService::class, qualifier, parameters)
    }
}
