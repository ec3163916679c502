package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.common.Logger

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope
import org.koin.core.qualifier.Qualifier

/**
 * Deferred lookup of the Logger binding from the captured scope; nothing is resolved until invoke
 * is called.
 */
class SFAuthDomainRefreshLoggerProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        return scope.get(Logger::class, qualifier, parameters)
    }
}
