package com.pelvaro.client.Receiver.usecases.downloaders

import io.reactivex.Scheduler

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope
import org.koin.core.qualifier.Qualifier

/**
 * Provider closure that resolves Scheduler from the captured scope on each invoke, with the stored
 * qualifier and parameters.
 */
class SFAuthDomainRefreshIoSchedulerProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        return scope.get(Scheduler::class, qualifier, parameters)
    }
}
