package com.pelvaro.client.Receiver.ui.fragments

import h4.AppConfig
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves an AppConfig from the given Koin scope when invoked.
class OpenWindowFragmentSpecialInlinedInjectDefaultClosure8(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> Any?)?
) : () -> Any? {
  /**
   * Nothing is resolved at construction; each call passes the type, qualifier and parameters to
   * the scope.
   */
  override fun invoke(): Any? = scope.get(AppConfig::class, qualifier, parameters)
}
