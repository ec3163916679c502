package com.pelvaro.client.Receiver.usecases.downloaders

import cf.l_2

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

/**
 * Provider closure that resolves l_2 from the captured scope on each invoke, with the stored
 * qualifier and parameters.
 */
class SFAuthDomainRefreshUseCaseSpecialInlinedInjectDefaultClosure(private val scope: Scope, private val qualifier: nj.a_2?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        return scope.d(l_2::class, qualifier, parameters)
    }
}
