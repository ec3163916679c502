/*
 * Acts as a no-argument function that returns the Android Context registered in a Koin scope.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.Context
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class ContextProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<Context> {
    override fun invoke(): Context {
        // A non-null qualifier selects a named Context definition over the default one.
        return scope.get<Context>(clazz = Context::class, qualifier, parameters)
    }
}
