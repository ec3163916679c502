/*
 * Defers getting the ILogger until invoke, then fetches it from the given Koin scope with the
 * stored qualifier and parameter supplier each time it is called.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class CommonServiceLambda(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : () -> ILogger {
    override fun invoke(): ILogger {
        return this.scope.get(ILogger::class, this.qualifier, this.parameters)
    }
}
