/*
 * Stores progress dialog settings through its setters and builds a ProgressDialog from them only
 * when show is called with an activity. Settings changed after that take effect only at the next
 * show. Each button's listener is wrapped so that it dismisses the dialog first. The dismiss
 * listener sets the inherited dismissed and showing flags, and it tells a DialogActivity host that
 * one of its dialogs has closed.
 */
package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.HashMap;

import dialogs.QueuedDialog;

public class ClientProgressDialog extends QueuedDialog
{

	class ProgressButton
	{
		int textResId = 0;
		private DialogInterface.OnClickListener listener;

		void setListener(final DialogInterface.OnClickListener listener)
		{
			//dismiss the dialog before passing the click on
			this.listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// Because of this dismissal, a caller's listener need not close the dialog
					// itself, and a button with a null listener still closes it.
					getDialog().dismiss();
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			};
		}
	}

	private HashMap<Integer, ProgressButton> buttons = null;
	private Boolean indeterminate = null;
	private int messageResId = 0;
	private DialogInterface.OnCancelListener cancelListener = null;
	private Boolean cancelable = null;
	private ProgressDialog dialog = null;
	private DialogInterface.OnDismissListener dismissListener = null;

	public ClientProgressDialog()
	{
		buttons = new HashMap<Integer, ProgressButton>();
	}

	public void show(final Activity activity)
	{
		dialog = new ProgressDialog(activity);

		// Buttons are keyed by the DialogInterface constants -1 (positive), -2 (negative) and -3
		// (neutral), and any other key is ignored.
		final ProgressButton positive = buttons.get(-1);
		final ProgressButton neutral = buttons.get(-3);
		final ProgressButton negative = buttons.get(-2);

		if (messageResId != 0) {
			dialog.setMessage(activity.getResources().getString(messageResId));
		}

		// A button stored with textResId 0 is not added.
		if (positive != null) {
			if (positive.textResId != 0) {
				dialog.setButton(-1, activity.getResources().getString(positive.textResId), positive.listener);
			}
		}

		if (negative != null) {
			if (negative.textResId != 0) {
				dialog.setButton(-2, activity.getResources().getString(negative.textResId), negative.listener);
			}
		}

		if (neutral != null) {
			if (neutral.textResId != 0) {
				dialog.setButton(-3, activity.getResources().getString(neutral.textResId), neutral.listener);
			}
		}

		// A null Boolean means the setter was never called, so the ProgressDialog keeps its
		// default.
		if (cancelable != null) {
			dialog.setCancelable(cancelable);
		}

		if (indeterminate != null) {
			dialog.setIndeterminate(indeterminate);
		}

		dialog.setOnCancelListener(cancelListener);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog)
			{
				dismissed = true;
				showing = false;
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
				// Lets DialogActivity lower its pending count and finish once none remain.
				if (activity instanceof DialogActivity) {
					((DialogActivity) activity).onDialogDismissed();
				}
			}
		});

		if (dialog == null || !dialog.isShowing()) {
			dialog.show();
		}

		showing = true;
	}

	public ProgressDialog getDialog()
	{
		return dialog;
	}

	/**
	 * A later call with the same which replaces the earlier button.
	 */
	public void setButton(@AlertDialogMetaData.DialogInterfaceConstants int which, int textResId, DialogInterface.OnClickListener listener)
	{
		ProgressButton b = new ProgressButton();
		b.textResId = textResId;
		b.setListener(listener); //wrap the listener

		buttons.put(which, b);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener)
	{
		cancelListener = listener;
	}

	public void setCancelable(boolean cancel)
	{
		cancelable = cancel;
	}

	public void setIndeterminate(boolean indeterminate)
	{
		this.indeterminate = indeterminate;
	}

	public void setMessageResId(int resId)
	{
		messageResId = resId;
	}
}
