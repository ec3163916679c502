/*
 * Gets a String from a Koin scope on each call, with the qualifier telling which String definition
 * is meant.
 */
package com.pelvaro.client.Receiver.fcm

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class QualifiedStringResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> String {
    override fun invoke(): String {
        return scope.get(String::class, qualifier, parameters)
    }
}
