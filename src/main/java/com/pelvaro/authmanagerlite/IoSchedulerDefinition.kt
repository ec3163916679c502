package com.pelvaro.authmanagerlite

import io.reactivex.Scheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import io.reactivex.schedulers.Schedulers

/**
 * Koin definition factory; ignores scope and parameters and returns whatever Schedulers.io() yields.
 */
internal object IoSchedulerDefinition : (Scope, DefinitionParameters) -> Scheduler {
    override fun invoke(
        rootScope: Scope,
        definitionParameters: DefinitionParameters,
    ): Scheduler = Schedulers.io()
}
