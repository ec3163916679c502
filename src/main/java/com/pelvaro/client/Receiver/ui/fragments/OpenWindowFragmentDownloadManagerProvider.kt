/*
 * Stores the lookup arguments when it is constructed and resolves through Koin on every invoke(),
 * so the manager is not obtained until a caller asks for it.
 */
package com.pelvaro.client.Receiver.ui.fragments

import com.pelvaro.client.Receiver.ui.downloads.WebViewDownloadManager
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a WebViewDownloadManager from the given Koin scope when invoked.
class OpenWindowFragmentDownloadManagerProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> WebViewDownloadManager {
  /**
   * Passing a null qualifier selects the unqualified definition.
   */
  override fun invoke(): WebViewDownloadManager = scope.get(WebViewDownloadManager::class, qualifier, parameters)
}
