/*
 * Acts as a no-argument function that yields the TokenContentUtils held by a Koin scope, and
 * resolution happens only when it is invoked.
 */
package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.common.TokenContentUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class CommonDataProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) :
    Function0<TokenContentUtils> {
    override fun invoke(): TokenContentUtils {
        // If the scope has no matching definition, Koin throws instead of returning null.
        return scope.get<TokenContentUtils>(clazz = TokenContentUtils::class, qualifier, parameters)
    }
}
