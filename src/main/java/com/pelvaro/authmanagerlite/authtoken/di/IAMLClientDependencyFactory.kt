/*
 * Provides an IAMLClientDependency on demand by resolving it from a Koin scope, using the
 * qualifier and optional parameters captured when the factory was built.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/*
creates new or provide existing IAMLClientDependency
 */
internal class IAMLClientDependencyFactory(private val scope: Scope,
                                           private val qualifier: Qualifier?,
                                           private val parameters: ParametersDefinition?) : Function0<IAMLClientDependency> {
    /**
     * When parameters is null, the lookup passes no injection parameters to the definition.
     */
    override fun invoke(): IAMLClientDependency {
        return scope.get(qualifier, parameters)
    }
}
