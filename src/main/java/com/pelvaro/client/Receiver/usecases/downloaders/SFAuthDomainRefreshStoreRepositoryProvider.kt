/*
 * Resolves IStoreRepository from the captured Koin scope only when invoked; each call repeats the
 * lookup, so the returned instance follows the binding's own scoping.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope
import org.koin.core.qualifier.Qualifier

class SFAuthDomainRefreshStoreRepositoryProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        return scope.get(IStoreRepository::class, qualifier, parameters)
    }
}
