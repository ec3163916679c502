package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenRepository
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
 Creates new or provides existing
 */
internal class TokenProviderFactory(private val scope: Scope,
                                      private val qualifier: Qualifier?,
                                      private val parameters: ParametersDefinition?) : Function0<IDSAuthPrimaryTokenRepository> {
    /**
     * Parameters, when given, are evaluated by Koin at lookup time, so each invoke can supply
     * fresh values to the IDSAuthPrimaryTokenRepository definition.
     */
    override fun invoke(): IDSAuthPrimaryTokenRepository {
        return scope.get(qualifier, parameters)
    }
}
