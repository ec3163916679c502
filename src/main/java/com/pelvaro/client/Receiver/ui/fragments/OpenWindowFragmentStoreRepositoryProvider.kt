/*
 * Returns the interface type, so callers receive whichever implementation the scope has bound,
 * looked up again on each invoke().
 */
package com.pelvaro.client.Receiver.ui.fragments

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves an IStoreRepository from the given Koin scope when invoked.
class OpenWindowFragmentStoreRepositoryProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> IStoreRepository {
  /**
   * Koin throws here if the scope has no binding for IStoreRepository.
   */
  override fun invoke(): IStoreRepository = scope.get(IStoreRepository::class, qualifier, parameters)
}
