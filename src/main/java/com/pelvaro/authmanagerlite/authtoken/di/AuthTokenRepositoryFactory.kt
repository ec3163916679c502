/*
 * Lazily supplies an IDSAuthDbOperationHelper by resolving it from the captured Koin scope each
 * time the function is invoked.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
Creates new or provdes existing AuthTokenRepository
 */
internal class AuthTokenRepositoryFactory(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<IDSAuthDbOperationHelper> {
    /**
     * Koin throws here if the scope has no definition matching this type and qualifier.
     */
    override fun invoke(): IDSAuthDbOperationHelper {
        return scope.get(qualifier, parameters)
    }
}
