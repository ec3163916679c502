package com.pelvaro.hdx.client.gui.windowmanager;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogQueue;
import com.pelvaro.hdx.client.session.SessionConfig;

public class WindowManager implements LifecycleObserver
{

	private DialogQueue dialogManager = null;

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
	}

	/**
	 * Returning to the foreground triggers an attempt to show pending dialogs.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void appInForeground()
	{
		dialogManager.setForeground(true);
	}

	public DialogQueue getDialogManager()
	{
		return this.dialogManager;
	}
}
