/*
 * Packs a Koin scope, qualifier and parameters into a no-argument function that yields a
 * CtxStoreSdkHelper.
 */
package com.pelvaro.authmanagerlite

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Lazily resolves the CtxStoreSdkHelper instance from the given Koin scope.
internal class ScopeLookupLambda(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> CtxStoreSdkHelper {

    override fun invoke(): CtxStoreSdkHelper {
        // The lookup runs on every invocation, and nothing is stored between calls.
        return scope.get<CtxStoreSdkHelper>(CtxStoreSdkHelper::class, qualifier, parameters)
    }
}
