package com.pelvaro.client.Receiver.fcm

import io.reactivex.Scheduler
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Each call looks up Scheduler in the scope again. Koin throws when no definition matches.
 */
class SchedulerResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> Scheduler {
    override fun invoke(): Scheduler {
        return scope.get(Scheduler::class, qualifier, parameters)
    }
}
