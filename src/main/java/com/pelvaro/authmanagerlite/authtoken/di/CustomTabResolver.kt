/*
 * Resolves CitrixAuthWebViewSchemeProvider from a Koin scope lazily, so callers hold a plain
 * function instead of the scope itself.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.customtab.CitrixAuthWebViewSchemeProvider
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class CustomTabResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<CitrixAuthWebViewSchemeProvider> {
    /**
     * The lookup runs at call time, so the scope must still be open then.
     */
    override fun invoke(): CitrixAuthWebViewSchemeProvider =
        scope.get<CitrixAuthWebViewSchemeProvider>(qualifier, parameters)
}
