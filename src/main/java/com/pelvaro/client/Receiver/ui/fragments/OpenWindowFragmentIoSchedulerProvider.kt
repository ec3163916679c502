package com.pelvaro.client.Receiver.ui.fragments

import io.reactivex.Scheduler
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves an Scheduler from the given Koin scope when invoked.
class OpenWindowFragmentIoSchedulerProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?
) : () -> Scheduler {
  /**
   * Lookup runs on every call, not at construction; a null qualifier or parameters is forwarded
   * unchanged.
   */
  override fun invoke(): Scheduler = scope.get(Scheduler::class, qualifier, parameters)
}
