/*
 * Defers a Koin lookup behind a no-argument function: the scope, qualifier and parameter
 * definition are only stored at construction, and each invoke call asks that scope for the helper.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the SaveTokenToTrustedAppsHelper from the given Koin scope.
class SaveTokenToTrustedAppsHelperDefinition(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<SaveTokenToTrustedAppsHelper>(0), () -> SaveTokenToTrustedAppsHelper {
    override fun invoke(): SaveTokenToTrustedAppsHelper {
        // The qualifier and parameter definition go to Koin unchanged, nulls included.
        return scope.get(SaveTokenToTrustedAppsHelper::class, qualifier, parameters)
    }
}
