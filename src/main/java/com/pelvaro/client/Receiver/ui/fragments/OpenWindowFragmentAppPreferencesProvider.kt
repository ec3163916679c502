/*
 * Holds the scope, qualifier and parameters until invoke() runs, then passes all three unchanged
 * to Scope.get on each call.
 */
package com.pelvaro.client.Receiver.ui.fragments

import com.pelvaro.client.Receiver.common.AppPreferences
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves an AppPreferences from the given Koin scope when invoked.
class OpenWindowFragmentAppPreferencesProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> AppPreferences {
  /**
   * If no definition matches, Koin throws here instead of returning null.
   */
  override fun invoke(): AppPreferences = scope.get(AppPreferences::class, qualifier, parameters)
}
