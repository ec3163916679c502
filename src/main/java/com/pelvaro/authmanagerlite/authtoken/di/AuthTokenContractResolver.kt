/*
 * Holds a Koin scope and lookup arguments, and hands out IDSAuthDbOperationHelper lazily through
 * the Function0 interface.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class AuthTokenContractResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<IDSAuthDbOperationHelper> {
    /**
     * The parameters lambda is passed to Koin unchanged on every call, not evaluated here.
     */
    override fun invoke(): IDSAuthDbOperationHelper = scope.get<IDSAuthDbOperationHelper>(qualifier, parameters)
}
