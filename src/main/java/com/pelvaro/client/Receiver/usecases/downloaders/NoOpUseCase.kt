/*
 * A UseCase over UserInputRequest2 and Response whose executeUseCase body is empty, so running it
 * has no effect.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.storeflow.Response
import app.storeflow.UserInputRequest2

import com.pelvaro.client.Receiver.usecases.UseCase

internal class NoOpUseCase : UseCase<UserInputRequest2, Response>() {
  override fun executeUseCase() {
  }
}
