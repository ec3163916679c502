package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.util.SecurePrefs

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

/**
 * Resolves SecurePrefs from the captured Koin scope on invoke, forwarding the optional qualifier
 * and parameters unchanged.
 */
class SFAuthDomainRefreshUseCaseSpecialInlinedInjectDefaultClosure3(private val scope: Scope, private val qualifier: nj.a_2?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        return scope.d(SecurePrefs::class, qualifier, parameters)
    }
}
