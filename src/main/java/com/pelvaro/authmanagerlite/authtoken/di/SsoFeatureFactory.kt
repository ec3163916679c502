/*
 * Supplies a SaveTokenToTrustedAppsHelper by looking it up in the stored Koin scope on every
 * invoke, passing the optional qualifier and parameters.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.sso.SaveTokenToTrustedAppsHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/** Resolves the trusted-apps token helper from the captured Koin scope. */
internal class SsoFeatureFactory(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) :
    Function0<Any?> {
    /**
     * The return type narrows Function0's Any?, so callers get the helper without a cast.
     */
    override operator fun invoke(): SaveTokenToTrustedAppsHelper {
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
