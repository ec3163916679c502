package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.hdx.client.session.SessionConfig;

import sessionservice.SessionManager;

import java.util.LinkedHashMap;

import dialogs.QueuedDialog;
import dialogs.SimpleDialog;

public class DialogQueue
{
	/**
	 * Insertion order of the LinkedHashMap gives first-queued, first-shown; ids are the keys, so a
	 * repeated id replaces the earlier entry but keeps its position.
	 */
	LinkedHashMap<Long, QueuedDialog> queue = new LinkedHashMap<Long, QueuedDialog>();

	private Context context;

	/**
	 * Written from the lifecycle thread and read from the show thread without synchronisation.
	 */
	private boolean foreground; //is the app in the foreground

	private Activity activity = null;

	private final SessionConfig session;

	/**
	 *  this queue receives commands to open dialogs from any thread.
	 */

	public DialogQueue(SessionConfig session)
	{
		this.session = session;
		this.context = SessionManager.getInstance().getContext();
	}

	private void enqueue(QueuedDialog dialog)
	{
		// Dialogs come from any thread while DialogActivity walks the queue under the same lock.
		synchronized (queue) {
			queue.put(dialog.getId(), dialog);
		}
	}

	private void showNextDialogAsync()
	{
		showNextDialog();
	}

	private void showAlertDialog(ClientAlertDialog dialog)
	{
		dialog.show(activity);
	}

	private void showSimpleDialog(SimpleDialog dialog)
	{
		dialog.show(activity);
	}

	private void launchShowThread()
	{
		// Runs off the caller's thread; the activity path hops back to the UI thread via
		// onQueueUpdated.
		new Thread(() -> showNextDialogAsync()).start();
	}

	private void showNextDialog()
	{
		// In the foreground with a context, a new DialogActivity is always started, even if one
		// exists; only in the background is an existing usable activity reused.
		if (activity == null || activity.isFinishing() || activity.isDestroyed() || (foreground && context != null)) {
			//no usable activity, so launch one to show the queue
			Intent intent = new Intent();
			intent.setClass(context, DialogActivity.class);
			// NEW_TASK is required to start an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// The mode value is what DialogActivity reads back as its session id.
			intent.putExtra("session_id", session.getMode());
			context.startActivity(intent);
		} else {
			((DialogActivity) activity).onQueueUpdated();
		}
	}

	/**
	 *  sets whether the app is in the foreground
	 *
	 *  @param foreground
	 */
	public void setForeground(boolean foreground)
	{
		this.foreground = foreground;
		// Only what is queued is shown: DialogActivity closes at once (an error state) on an empty queue.
		if (foreground && !queue.isEmpty()) {
			launchShowThread();
		}
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Add the ClientAlertDialog to the queue and notify the AUI to respond
	 * @param dialog
	 */
	public void queueAlertDialog(ClientAlertDialog dialog)
	{
		// Non-touch sessions skip the queue and show at once; with no activity the dialog is
		// dropped.
		dialog.setPending(false);

		if (session.isTouchEnabled()) {
			enqueue(dialog);
			showNextDialog();
		} else {
			// show it right away on the activity's ui thread
			if (activity != null) {
				activity.runOnUiThread(() -> { showAlertDialog(dialog); });
			}
		}
	}

	/**
	 * Add the simpleDialog to the queue and notify the AUI to respond
	 *
	 * @param dialog
	 */
	public void queueSimpleDialog(SimpleDialog dialog)
	{
		dialog.setPending(false);

		if (session.isTouchEnabled()) {
			enqueue(dialog);
			showNextDialog();
		} else {
			// show it right away on the activity's ui thread
			if (activity != null) {
				activity.runOnUiThread(() -> { showSimpleDialog(dialog); });
			}
		}
	}

	public void queueProgressDialog(final ClientProgressDialog dialog)
	{
		dialog.setPending(false);
		if (session.isTouchEnabled()) {
			//queue the progress dialog
			enqueue(dialog);
			showNextDialog();//Tell the aui to react
		} else {
			//Show now
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						dialog.show(activity);
					}
				});
			}//If no activity then dont even try
		}
	}
}
