/*
 * Resolves an IDSAuthPrimaryTokenDataSource from the captured Koin scope each time invoke runs,
 * passing the optional qualifier and parameter supplier given at construction.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class TokenDataSourceLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> IDSAuthPrimaryTokenDataSource {
    override fun invoke(): IDSAuthPrimaryTokenDataSource {
        return this.scope.get(IDSAuthPrimaryTokenDataSource::class, this.qualifier, this.parameters)
    }
}
