/*
 * Resolution is lazy and happens per call: invoke() forwards the stored qualifier and parameters
 * to Scope.get each time it is used.
 */
package com.pelvaro.client.Receiver.ui.fragments

import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a WebSaasPolicyHelper from the given Koin scope when invoked.
class OpenWindowFragmentWebSaasPolicyHelperProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> WebSaasPolicyHelper {
  /**
   * A lookup with no match ends in a Koin exception from this line.
   */
  override fun invoke(): WebSaasPolicyHelper = scope.get(WebSaasPolicyHelper::class, qualifier, parameters)
}
