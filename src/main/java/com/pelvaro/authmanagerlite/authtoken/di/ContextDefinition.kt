/*
 * Resolves the Android Context from a Koin scope on every invoke.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import android.content.Context
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * No instance is kept, so each call repeats the lookup with the same qualifier and parameters.
 */
internal class ContextDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<Context> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<Context>(qualifier = qualifier, parameters = parameters)
}
