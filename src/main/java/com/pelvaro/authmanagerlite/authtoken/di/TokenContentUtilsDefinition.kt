package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.common.TokenContentUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolves TokenContentUtils; each invoke asks the scope again, using the
 * stored qualifier and parameters.
 */
internal class TokenContentUtilsDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<TokenContentUtils> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<TokenContentUtils>(qualifier = qualifier, parameters = parameters)
}
