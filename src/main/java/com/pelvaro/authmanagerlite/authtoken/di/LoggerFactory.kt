package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
provides the existing ILogger
 */
internal class LoggerFactory(private val scope: Scope,
                                  private val qualifier: Qualifier?,
                                  private val parameters: ParametersDefinition?) : Function0<ILogger> {
    /**
     * Resolves the ILogger; qualifier and parameters are passed through unchanged to the scope
     * lookup.
     */
    override fun invoke(): ILogger {
        return scope.get(qualifier, parameters)
    }
}
