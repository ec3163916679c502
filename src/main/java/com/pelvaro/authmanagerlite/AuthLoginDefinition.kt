/*
 * Builds the IAuthLogin for a Koin definition from AuthLoginHelper, without reading the scope or
 * parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.IAuthLogin
import com.pelvaro.authmanagerlite.customtab.AuthLoginHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AuthLoginDefinition : (Scope, DefinitionParameters) -> IAuthLogin {
    fun create(scope: Scope, params: DefinitionParameters): IAuthLogin {
        return AuthLoginHelper()
    }

    /**
     * Lets this object stand in for a definition lambda, since it forwards each call to create.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): IAuthLogin = create(scope, params)
}
