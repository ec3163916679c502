/*
 * Function object that resolves an IDSAuthPrimaryTokenDataSource from its Koin scope on every
 * invoke. Its lookup is the same as TokenDataSourceLambda's, so the qualifier passed in decides
 * which definition is returned.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class TokenDataSourceAltLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> IDSAuthPrimaryTokenDataSource {
    override fun invoke(): IDSAuthPrimaryTokenDataSource {
        return this.scope.get(IDSAuthPrimaryTokenDataSource::class, this.qualifier, this.parameters)
    }
}
