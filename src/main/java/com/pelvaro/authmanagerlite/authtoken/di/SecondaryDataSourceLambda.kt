/*
 * Lazily supplies the secondary token data source: every call of invoke asks the captured Koin
 * scope for an IDSAuthSecondaryTokenDataSource with the stored qualifier and parameters.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class SecondaryDataSourceLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> IDSAuthSecondaryTokenDataSource {
    override fun invoke(): IDSAuthSecondaryTokenDataSource {
        return this.scope.get(IDSAuthSecondaryTokenDataSource::class, this.qualifier, this.parameters)
    }
}
