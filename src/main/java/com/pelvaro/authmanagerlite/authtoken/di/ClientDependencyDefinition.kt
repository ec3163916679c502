/*
 * Defers getting the client dependency: each invoke asks the Koin scope again and keeps no result.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * A null qualifier picks the unqualified definition, and the parameters factory is handed on
 * without being called.
 */
internal class ClientDependencyDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<IAMLClientDependency> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<IAMLClientDependency>(qualifier = qualifier, parameters = parameters)
}
