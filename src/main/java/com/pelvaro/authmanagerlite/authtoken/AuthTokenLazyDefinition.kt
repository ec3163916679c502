package com.pelvaro.authmanagerlite.authtoken

import io.reactivex.Scheduler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Each call resolves Scheduler afresh from the scope, so what comes back depends on how the
 * scope's definition is registered.
 */
internal class AuthTokenLazyDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<Scheduler> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<Scheduler>(qualifier = qualifier, parameters = parameters)
}
