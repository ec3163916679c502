/*
 * Runs the logoff away from the main thread for a broadcast kept open by goAsync. It first logs
 * out locally through a fresh store repository, then runs the logoff-all use case through the
 * workflow. LogoffCallback later finishes the pending result.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import android.content.BroadcastReceiver;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.usecases.UseCase;

import app.storeflow.EmptyRequest;

import app.callback.ResponseDispatcher;

class LogoffThread extends Thread
{
	/**
	 * Pending broadcast result from goAsync; LogoffCallback reads it through its thread reference
	 * and finishes it.
	 */
	final BroadcastReceiver.PendingResult result;

	LogoffThread(BroadcastReceiverForSSO broadcastReceiverForSSO, BroadcastReceiver.PendingResult result)
	{
		this.result = result;
	}

	@Override
	public void run()
	{
		final IStoreRepository repository = DependencyFactory.createStoreRepository();
		// The local logout happens before the logoff-all request is sent, and this state value
		// keeps it from broadcasting to other listeners.
		repository.handleLogout(IStoreRepository.LogoutState.dontSendLogoffBroadcastToOtherListeners);

		final EmptyRequest request = DependencyFactory.createRequestBuilder();
		final UseCase useCase = DependencyFactory.createLogoffAllUseCase();
		// The workflow reports back through ResponseDispatcher to LogoffCallback, which owns
		// finishing the pending result.
		ServiceLocator.getWorkflow().execute(useCase, request, new ResponseDispatcher<>(new LogoffCallback(this, repository)));
	}
}
