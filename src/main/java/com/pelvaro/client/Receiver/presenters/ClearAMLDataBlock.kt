/*
 * Coroutine body that passes its stored controller to
 * MobileAppController.clearAMLDataForController; the scope argument is unused.
 */
package com.pelvaro.client.Receiver.presenters

import kotlinx.coroutines.CoroutineScope

internal class ClearAMLDataBlock(
  private val controller: MobileAppController
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    MobileAppController.clearAMLDataForController(controller)
  }
}
