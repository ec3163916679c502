/*
 * Resolves DSAuthUtils from the captured Koin scope each time this function is invoked.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class AuthTokenResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<DSAuthUtils> {
    /**
     * Nothing is cached here, so reuse of the instance depends on how the definition is declared
     * in the scope.
     */
    override fun invoke(): DSAuthUtils = scope.get<DSAuthUtils>(qualifier, parameters)
}
