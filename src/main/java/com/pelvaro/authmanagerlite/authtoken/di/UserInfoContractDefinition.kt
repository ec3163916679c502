/*
 * Provides the user info database helper on demand by asking the stored Koin scope at each invoke.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Nothing is cached here, so repeated calls return whatever the scope's definition yields.
 */
internal class UserInfoContractDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<UserInfoDbOperationHelper> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<UserInfoDbOperationHelper>(qualifier = qualifier, parameters = parameters)
}
