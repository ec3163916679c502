/*
 * Works as a lazy factory: nothing is resolved until invoke(), and each call goes back to the
 * scope.
 */
package com.pelvaro.client.Receiver.ui.fragments

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import app.featureflag.FeatureFlags

// Resolves FeatureFlags from the given Koin scope when invoked.
class OpenWindowFragmentFeatureFlagsProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> FeatureFlags {
  /**
   * If nothing matches the qualifier, Koin throws here.
   */
  override fun invoke(): FeatureFlags = scope.get(FeatureFlags::class, qualifier, parameters)
}
