/*
 * Acts as a no-argument function that resolves a Gson instance from a Koin scope at call time.
 */
package com.pelvaro.authmanagerlite.sso

import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class LazyGsonProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<Gson> {
    override fun invoke(): Gson {
        // Koin throws here when no Gson definition matches the qualifier.
        return scope.get<Gson>(clazz = Gson::class, qualifier, parameters)
    }
}
