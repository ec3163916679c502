package com.pelvaro.authmanagerlite.authtoken.di

import com.google.gson.d_2
import kotlin.jvm.functions.Function0
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolves d_2 from the scope on each invoke, with the stored qualifier and parameters factory
 * applied unchanged.
 */
internal class GsonDefinition(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : Function0<d_2> {

    /**
     * Call to get value
     */
    override fun invoke() = scope.get<d_2>(qualifier = qualifier, parameters = parameters)
}
