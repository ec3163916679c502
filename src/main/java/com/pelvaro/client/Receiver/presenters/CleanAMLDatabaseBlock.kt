package com.pelvaro.client.Receiver.presenters

import com.pelvaro.sdk.auth.api.AuthSDK
import kotlinx.coroutines.CoroutineScope

// Coroutine body that wipes the auth SDK's local database.
internal class CleanAMLDatabaseBlock : suspend (CoroutineScope) -> Unit {
  /**
   * Runs the wipe inside the caller's coroutine; the scope argument is not used, so cancellation
   * depends on the launcher.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    AuthSDK.cleanDatabase()
  }
}
