/*
 * Wraps getting UserDetailsService from a Koin scope in a function object, so the dependency is
 * looked up only when invoked.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class UserDetailsServiceResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> UserDetailsService {
    override fun invoke(): UserDetailsService {
        // The qualifier and parameters are passed on unchanged.
        return scope.get(UserDetailsService::class, qualifier, parameters)
    }
}
