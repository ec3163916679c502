/*
 * Resolution happens only when invoke() is called, and it repeats on every call with the stored
 * qualifier and parameters.
 */
package com.pelvaro.client.Receiver.ui.fragments

import android.webkit.CookieManager
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a CookieManager from the given Koin scope when invoked.
class OpenWindowFragmentCookieManagerProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> CookieManager {
  /**
   * Koin throws here if no CookieManager definition matches.
   */
  override fun invoke(): CookieManager = scope.get(CookieManager::class, qualifier, parameters)
}
