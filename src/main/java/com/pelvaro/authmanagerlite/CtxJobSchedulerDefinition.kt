/*
 * Constructs a fresh CtxJobScheduler on each invoke as a Koin definition, ignoring both the scope
 * and the definition parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.impl.CtxJobScheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CtxJobSchedulerDefinition : (Scope, DefinitionParameters) -> CtxJobScheduler {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): CtxJobScheduler = CtxJobScheduler()
}
