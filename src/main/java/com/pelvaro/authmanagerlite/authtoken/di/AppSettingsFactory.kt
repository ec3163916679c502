/*
 * Defers a Koin lookup of an ILogger until invoke, with the scope, qualifier and parameters fixed
 * at construction.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
creates new or provide existing AppSettings
 */
internal class AppSettingsFactory(private val scope: Scope,
                                  private val qualifier: Qualifier?,
                                  private val parameters: ParametersDefinition?) : Function0<ILogger> {
    /**
     * Koin infers the requested type from this return type, and a null qualifier selects the
     * unqualified definition.
     */
    override fun invoke(): ILogger {
        return scope.get(qualifier, parameters)
    }
}
