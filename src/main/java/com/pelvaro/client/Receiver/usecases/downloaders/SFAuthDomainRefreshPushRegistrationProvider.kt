/*
 * Defers resolving the PushRegistrationDataSource binding until invoke, then looks it up in the
 * captured Koin scope.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.fcm.PushRegistrationDataSource

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope
import org.koin.core.qualifier.Qualifier

class SFAuthDomainRefreshPushRegistrationProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): Function0<Any?>
{
    override fun invoke(): Any? {
        // The lookup result is typed Any?, so the caller must cast it.
        return scope.get(PushRegistrationDataSource::class, qualifier, parameters)
    }
}
