/*
 * Supplies FirebaseMessaging from a Koin scope on demand, so callers hold a function instead of
 * the instance.
 */
package com.pelvaro.client.Receiver.fcm

import com.google.firebase.messaging.FirebaseMessaging
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class FirebaseMessagingResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> FirebaseMessaging {
    override fun invoke(): FirebaseMessaging {
        // Each invocation repeats the scope lookup.
        return scope.get(FirebaseMessaging::class, qualifier, parameters)
    }
}
