/*
 * Wraps a Koin scope lookup of ILogger as a function, so the logger is resolved only when invoked.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class LoggerResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ILogger {
    /**
     * Each call does a new lookup; whether the same instance returns depends on how the scope
     * defines ILogger.
     */
    override fun invoke(): ILogger =
        scope.get(ILogger::class, qualifier, parameters)
}
