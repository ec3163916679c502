package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolves ILogger; each invoke asks the scope again with the same
 * qualifier and parameters.
 */
internal class LoggerDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<ILogger> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<ILogger>(qualifier = qualifier, parameters = parameters)
}
