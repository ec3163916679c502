package com.pelvaro.authmanagerlite.userinfo.di

import com.google.gson.d_2
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the Gson-library instance from the given Koin scope.
class GsonDefinition(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<d_2>(0), () -> d_2 {
    /**
     * Each call performs a fresh lookup; this class keeps no reference to any earlier result.
     */
    override fun invoke(): d_2 {
        // The type requested is d_2, together with the same qualifier and parameters on every
        // call.
        return scope.d(d_2::class, qualifier, parameters)
    }
}
