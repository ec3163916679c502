package com.pelvaro.authmanagerlite.authtoken.di

import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolves Gson from the scope on each invoke, with the stored qualifier and parameters factory
 * applied unchanged.
 */
internal class GsonDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?) : Function0<Gson> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<Gson>(qualifier = qualifier, parameters = parameters)
}
