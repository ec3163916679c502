/*
 * Resolves AppPreferences from the given Koin scope with the stored qualifier and parameters each
 * time it is invoked, so it can serve wherever a () -> AppPreferences is expected.
 */
package com.pelvaro.client.Receiver.util

import com.pelvaro.client.Receiver.common.AppPreferences
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class WebSaasPolicyHelperAppPreferencesProvider(
        private val scope: Scope,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
) : () -> AppPreferences {

    override fun invoke(): AppPreferences =
            scope.get(AppPreferences::class, qualifier, parameters)
}
