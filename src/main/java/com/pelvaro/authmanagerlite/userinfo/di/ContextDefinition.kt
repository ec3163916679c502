/*
 * Turns a Koin scope plus an optional qualifier and parameters into a zero-argument provider of
 * the Android Context, looked up again on each call.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import android.content.Context
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the Context from the given Koin scope.
class ContextDefinition(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<Context>(0), () -> Context {
    override fun invoke(): Context {
        // Null parameters mean none are passed to the definition.
        return scope.get(Context::class, qualifier, parameters)
    }
}
