package com.pelvaro.authmanagerlite.userinfo.di

import com.google.gson.Gson
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the Gson-library instance from the given Koin scope.
class GsonDefinition(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<Gson>(0), () -> Gson {
    /**
     * Each call performs a fresh lookup; this class keeps no reference to any earlier result.
     */
    override fun invoke(): Gson {
        // The type requested is Gson, together with the same qualifier and parameters on every
        // call.
        return scope.get(Gson::class, qualifier, parameters)
    }
}
