/*
 * Wraps a deferred Koin lookup of AuthTokenContractG as a no-argument function that is called
 * whenever the instance is needed.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.AuthTokenContractG
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class AuthTokenContractGResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<AuthTokenContractG> {
    /**
     * A null qualifier selects the unqualified definition, and Koin throws when none matches.
     */
    override fun invoke(): AuthTokenContractG = scope.get<AuthTokenContractG>(qualifier, parameters)
}
