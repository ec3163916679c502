/*
 * Defers the lookup to invoke(), so constructing the provider never touches the scope, and each
 * call queries Koin afresh.
 */
package com.pelvaro.client.Receiver.ui.fragments

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import analytics.AnalyticsTracker

// Resolves an AnalyticsTracker from the given Koin scope when invoked.
class OpenWindowFragmentAnalyticsTrackerProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> AnalyticsTracker {
  /**
   * A null qualifier or null parameters mean an unqualified, parameterless lookup.
   */
  override fun invoke(): AnalyticsTracker = scope.get(AnalyticsTracker::class, qualifier, parameters)
}
