package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.authtoken.contracts.AuthPrimaryTokenRepository
import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
 Creates new or provides existing
 */
internal class TokenProviderFactory(private val scope: Scope,
                                      private val qualifier: Qualifier?,
                                      private val parameters: ParametersDefinition?) : Function0<AuthPrimaryTokenRepository> {
    /**
     * Parameters, when given, are evaluated by Koin at lookup time, so each invoke can supply
     * fresh values to the AuthPrimaryTokenRepository definition.
     */
    override fun invoke(): AuthPrimaryTokenRepository {
        return scope.get(qualifier, parameters)
    }
}
