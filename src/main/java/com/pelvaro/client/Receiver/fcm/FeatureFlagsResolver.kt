/*
 * Turns a Koin scope lookup of FeatureFlags into a no-argument function that runs only when
 * called.
 */
package com.pelvaro.client.Receiver.fcm

import app.featureflag.FeatureFlags
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class FeatureFlagsResolver(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> FeatureFlags {
    override fun invoke(): FeatureFlags {
        // A null qualifier selects the unqualified definition, and Koin throws if no definition
        // matches.
        return scope.get(FeatureFlags::class, qualifier, parameters)
    }
}
