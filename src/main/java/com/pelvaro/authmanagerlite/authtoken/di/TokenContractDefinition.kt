/*
 * Wraps a lookup of the token contract in a function, so resolution waits until invoke is called.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.ITokenContract
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * The parameters factory is passed to the scope as it is and is never called here.
 */
internal class TokenContractDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<ITokenContract> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<ITokenContract>(qualifier = qualifier, parameters = parameters)
}
