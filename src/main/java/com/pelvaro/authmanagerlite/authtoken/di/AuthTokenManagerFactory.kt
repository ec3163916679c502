/*
 * Defers resolving DSAuthUtils from a Koin scope until the function is called.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class AuthTokenManagerFactory(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<com.pelvaro.authmanagerlite.authtoken.DSAuthUtils> {
    /**
     * Each call repeats the lookup, so a Koin single definition yields the same instance and a
     * factory definition yields a new one.
     */
    override fun invoke(): com.pelvaro.authmanagerlite.authtoken.DSAuthUtils {
        return scope.get(qualifier, parameters)
    }
}
