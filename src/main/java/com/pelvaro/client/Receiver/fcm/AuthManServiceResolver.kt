/*
 * Defers fetching AuthManService from a Koin scope until this function object is invoked.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class AuthManServiceResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> AuthManService {
    override fun invoke(): AuthManService {
        // Each call runs a new lookup and passes the optional qualifier and parameters straight
        // through.
        return scope.get(AuthManService::class, qualifier, parameters)
    }
}
