package com.pelvaro.hdx.client.gui.windowmanager;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.prefs.BasePrefsPage;

import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogQueue;
import com.pelvaro.hdx.client.session.SessionConfig;

public class WindowManager implements LifecycleObserver
{

	private DialogQueue dialogManager = null;
	private final WindowInfo windowInfo = new WindowInfo();
	private final Navigator navigator = new Navigator();

	/**
	 * Constructor - Initialises the DialogQueue for the given session
	 */
	public WindowManager(SessionConfig session)
	{
		this.dialogManager = new DialogQueue(session);

		//register lifecycle listeners on the main ui thread so we are notified when to off handle popups etc
		new Handler(Looper.getMainLooper()).post(() -> registerLifecycleObserver());
	}

	/**
	 * Process lifecycle observers must be added on the main thread, hence the posted call from the
	 * constructor.
	 */
	private void registerLifecycleObserver()
	{
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	/**
	 * Backgrounding only clears the flag; queued dialogs stay queued until the app returns.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void appInBackground()
	{
		dialogManager.setForeground(false);
		windowInfo.setForeground(false);
	}

	/**
	 * Returning to the foreground triggers an attempt to show pending dialogs.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void appInForeground()
	{
		dialogManager.setForeground(true);
		windowInfo.setForeground(true);
	}

	public DialogQueue getDialogManager()
	{
		return this.dialogManager;
	}

	public WindowInfo getWindowInfo()
	{
		return windowInfo;
	}

	public Navigator getNavigator()
	{
		return navigator;
	}

	/**
	 * Whether the app's window is in the foreground, told to one listener as it changes.
	 */
	public static class WindowInfo
	{
		public interface Listener
		{
			void onForegroundChanged(boolean foreground);
		}

		private volatile Listener listener;
		private volatile boolean foreground = true;

		/** A null listener stops the notifications. */
		public void setListener(Listener listener)
		{
			this.listener = listener;
		}

		public boolean isForeground()
		{
			return foreground;
		}

		void setForeground(boolean foreground)
		{
			this.foreground = foreground;
			Listener l = listener;
			if (l != null)
			{
				l.onForegroundChanged(foreground);
			}
		}
	}

	/**
	 * Shows preference pages over the session, as dialogs of the activity the dialog queue shows
	 * its dialogs on; with no such activity the page is not shown.
	 */
	public class Navigator
	{
		public void show(final BasePrefsPage page)
		{
			new Handler(Looper.getMainLooper()).post(() -> {
				Activity activity = dialogManager.getActivity();
				if (activity == null || activity.isFinishing())
				{
					return;
				}
				View view = page.createView(activity.getLayoutInflater());
				page.bindView(view, activity);
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(page.getLayoutResId())
						.setView(view)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				page.configureDialog(dialog);
				dialog.show();
				page.onDialogShown(dialog);
			});
		}
	}
}
