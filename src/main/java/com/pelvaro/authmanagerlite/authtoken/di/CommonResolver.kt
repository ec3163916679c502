/*
 * Supplies ILogger on demand by forwarding the stored qualifier and parameters to the Koin scope.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CommonResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<ILogger> {
    /**
     * Koin throws if the scope lacks a matching ILogger definition or has been closed.
     */
    override fun invoke(): ILogger = scope.get<ILogger>(qualifier, parameters)
}
