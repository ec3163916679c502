/*
 * Receives the outcome of the logoff-all use case started by LogoffThread. Whether the call
 * succeeds or fails, it logs the outcome, finishes the thread's pending broadcast result, and sets
 * the repository's logout state so no logoff broadcast goes on to other listeners.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ResponseWithErrorKind;

import app.callback.UnhandledResponseCallback;

class LogoffCallback extends UnhandledResponseCallback
{
	final LogoffThread thread;
	final IStoreRepository repository;

	LogoffCallback(LogoffThread thread, IStoreRepository repository)
	{
		this.thread = thread;
		this.repository = repository;
	}

	@Override
	public void handleResponse(ResponseWithErrorKind response)
	{
		AppLog.info("BroadcastReceiverForSSO", "LogOff All Successful after receiving Broadcast Event for logff");
		// Finishing releases the broadcast that was kept open by goAsync in the receiver.
		thread.result.finish();
		repository.setLogoutState(IStoreRepository.LogoutState.dontSendLogoffBroadcastToOtherListeners);
	}

	@Override
	public void reportError(ResponseWithErrorKind response)
	{

		AppLog.error("BroadcastReceiverForSSO", "LogOff All UnSuccessful after receiving Broadcast Event for logff:" + response.toString());
		// Runs the same steps as handleResponse, so the broadcast is released and the state is set
		// whatever the outcome.
		thread.result.finish();
		repository.setLogoutState(IStoreRepository.LogoutState.dontSendLogoffBroadcastToOtherListeners);
	}
}
