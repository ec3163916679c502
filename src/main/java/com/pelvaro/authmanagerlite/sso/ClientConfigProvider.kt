/*
 * Acts as a no-argument function that yields an ILogger resolved from a Koin scope.
 */
package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class ClientConfigProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<ILogger> {
    override fun invoke(): ILogger {
        // Each call asks the scope again, and a null qualifier picks the unqualified definition.
        return scope.get<ILogger>(clazz = ILogger::class, qualifier, parameters)
    }
}
