/*
 * Yields a new Logger on each invoke as a Koin definition; the scope and definition parameters
 * passed in go unused.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.impl.Logger
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoggerDefinition : (Scope, DefinitionParameters) -> Logger {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): Logger = Logger()
}
