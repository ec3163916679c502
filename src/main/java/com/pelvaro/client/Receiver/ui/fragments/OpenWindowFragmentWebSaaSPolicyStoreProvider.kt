/*
 * Keeps construction cheap by postponing the Scope.get call until invoke(), which repeats the
 * lookup each time with the stored arguments.
 */
package com.pelvaro.client.Receiver.ui.fragments

import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyStore
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a WebSaaSPolicyStore from the given Koin scope when invoked.
class OpenWindowFragmentWebSaaSPolicyStoreProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> WebSaaSPolicyStore {
  /**
   * When the qualifier is set, it chooses among WebSaaSPolicyStore definitions that share this
   * type.
   */
  override fun invoke(): WebSaaSPolicyStore = scope.get(WebSaaSPolicyStore::class, qualifier, parameters)
}
