/*
 * Captures a scope plus an optional qualifier and parameters, and resolves only when invoke()
 * runs, repeating the lookup on every call.
 */
package com.pelvaro.client.Receiver.ui.fragments

import app.security.PermissionRationale
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a PermissionRationale from the given Koin scope when invoked.
class OpenWindowFragmentPermissionRationaleProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> PermissionRationale {
  /**
   * Null arguments are passed as they are to Scope.get.
   */
  override fun invoke(): PermissionRationale = scope.get(PermissionRationale::class, qualifier, parameters)
}
