/*
 * Wraps a Koin lookup as a no-argument function whose constructor only stores its arguments, so
 * resolution runs inside invoke and any resolution failure appears only when it is called.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import com.pelvaro.authmanagerlite.common.TokenContentUtils
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the TokenContentUtils from the given Koin scope.
class TokenContentUtilsDefinition(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<TokenContentUtils>(0), () -> TokenContentUtils {
    override fun invoke(): TokenContentUtils {
        // The qualifier and parameter definition go to Koin unchanged, nulls included.
        return scope.get(TokenContentUtils::class, qualifier, parameters)
    }
}
