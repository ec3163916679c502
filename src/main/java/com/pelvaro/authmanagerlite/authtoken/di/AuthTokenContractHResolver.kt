/*
 * Packages a Koin scope, qualifier and parameters so that IWebLogout is resolved only when invoke
 * runs.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IWebLogout
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class AuthTokenContractHResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<IWebLogout> {
    /**
     * Each call repeats the lookup, so a factory definition yields a fresh instance every time.
     */
    override fun invoke(): IWebLogout = scope.get<IWebLogout>(qualifier, parameters)
}
