package com.pelvaro.authmanagerlite.userinfo.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the ILogger from the given Koin scope.
class LoggerDefinition(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<ILogger>(0), () -> ILogger {
    /**
     * The value requested and returned is typed as ILogger.
     */
    override fun invoke(): ILogger {
        // The key is the ILogger class, combined with the stored qualifier and parameters.
        return scope.get(ILogger::class, qualifier, parameters)
    }
}
