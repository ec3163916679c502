/*
 * Acts as a no-argument function that returns the TrustedAppsProvider found in a Koin scope under
 * the given qualifier.
 */
package com.pelvaro.authmanagerlite.sso

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class SsoServiceProvider(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<TrustedAppsProvider> {
    override fun invoke(): TrustedAppsProvider {
        // The lookup runs on every invoke and never at construction.
        return scope.get<TrustedAppsProvider>(clazz = TrustedAppsProvider::class, qualifier, parameters)
    }
}
