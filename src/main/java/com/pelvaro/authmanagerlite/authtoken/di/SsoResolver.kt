/*
 * Turns a Koin lookup of SaveTokenToTrustedAppsHelper into a no-argument function that is
 * evaluated afresh on every call.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class SsoResolver(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<SaveTokenToTrustedAppsHelper> {
    /**
     * Fails with a Koin exception when no definition matches the stored qualifier.
     */
    override fun invoke(): SaveTokenToTrustedAppsHelper =
        scope.get<SaveTokenToTrustedAppsHelper>(qualifier, parameters)
}
