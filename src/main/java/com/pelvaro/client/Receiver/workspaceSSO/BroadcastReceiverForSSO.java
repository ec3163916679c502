/*
 * Handles a logoff broadcast sent by another app. Unless the sender's CALLER_ID matches the one
 * excluded id, it checks through the store repository that a primary token is stored and that the
 * auth domain passes isValidCaller. If both pass, it keeps the broadcast open with goAsync and
 * hands the pending result to a LogoffThread. That thread logs off in the background, and its
 * LogoffCallback finishes the result.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.AppLog;

public class BroadcastReceiverForSSO extends BroadcastReceiver
{

	/**
	 * Counts the user as logged in only when at least one store exists and the store manager holds
	 * a non-null primary token. With no stores it returns false without asking the store manager.
	 */
	private boolean isLoggedIn()
	{
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

		if(storeRepository.hasStores())
		{
			return storeRepository.getStoreManager().getAthenaPrimaryToken() != null;
		}
		return false;
	}

	/**
	 * Follows the same pattern as isLoggedIn: it returns false when there are no stores or the
	 * stored auth domain is null, and otherwise decides from that domain's value.
	 */
	private boolean isValidCaller()
	{
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

		if(storeRepository.hasStores())
		{
			String authDomain = storeRepository.getStoreManager().getAthenaAuthDomain();

			return authDomain != null && authDomain.equals("");
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String clientId = intent.getStringExtra("CALLER_ID");

		// broadcasts carrying this caller id are ignored
		if(clientId != null && clientId.equalsIgnoreCase("{0C441D0C-F29D-4C0C-8465-9F260E96F812}"))
			return;

		if(!isLoggedIn())
		{
			AppLog.info("BroadcastReceiverForSSO", "getLoginState success. onReceive received. Won't proceed.");
			return;
		}

		final boolean isValidCaller = isValidCaller();

		if (!isValidCaller)
		{
			AppLog.info("BroadcastReceiverForSSO", "Not a valid caller (SH), hence not going to logoff.");
			return;
		}

		// goAsync lets the broadcast outlive onReceive, so the logoff can run on another thread;
		// LogoffCallback calls finish on this result once the logoff succeeds or fails.
		final PendingResult result = goAsync();

		final LogoffThread thread = new LogoffThread(this, result);
		thread.start();
	}
}
