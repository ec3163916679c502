package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

import dialogs.QueuedDialog;

public class ClientAlertDialog extends QueuedDialog
{

	/**
	 * Holds button state until show() builds the real dialog.
	 */
	class AlertButton
	{
		int textResId = 0;
		DialogInterface.OnClickListener listener;

		void setListener(final DialogInterface.OnClickListener listener)
		{
			//ClientDialog wants to add some functionality to onClick so wrap set listener
			this.listener = new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int which)
				{
					getDialog().dismiss();
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			};
		}
	}

	private HashMap<Integer, AlertButton> buttons = null;
	private AlertDialog.Builder builder = null;
	private AlertDialog dialog = null;
	private Boolean canceledOnTouchOutside = null;
	private Boolean cancelable = null;
	private int checkedItem; //the item that is initially checked if items is not null
	private CharSequence[] items = null;
	private DialogInterface.OnClickListener itemListener = null;
	private int messageResId = 0;
	private String message = null;
	private DialogInterface.OnCancelListener cancelListener = null;
	private DialogInterface.OnDismissListener dismissListener = null;
	private DialogInterface.OnDismissListener internalDismissListener = null;
	private View view = null;
	private int titleResId = 0;
	private int iconResId = 0;
	private String title = null;

	/**
	 * ClientAlertDialog constructor - initialises the buttons hashmap which is used for storing up a dialogs state before
	 * displaying it on the aui thread.
	 */
	public ClientAlertDialog()
	{
		buttons = new HashMap<Integer, AlertButton>();
	}

	private int getIconResId()
	{
		return iconResId;
	}

	private String getMessage()
	{
		return message;
	}

	private int getTitleResId()
	{
		return titleResId;
	}

	/**
	 *  Builds the dialog from the stored state and shows it on the given activity.
	 *  @param activity
	 */
	public void show(final Activity activity)
	{
		builder = new AlertDialog.Builder(activity);

		// Keys follow DialogInterface constants: -1 positive, -2 negative, -3 neutral.
		final AlertButton positive = buttons.get(-1);
		final AlertButton neutral = buttons.get(-3);
		final AlertButton negative = buttons.get(-2);

		// Resource and string forms are both applied when set; the later call wins on the builder.
		if (getTitleResId() != 0) {
			builder.setTitle(getTitleResId());
		}

		if (title != null) {
			builder.setTitle(title);
		}

		if (getIconResId() != 0) {
			builder.setIcon(getIconResId());
		}

		if (getMessage() != null) {
			builder.setMessage(getMessage());
		}

		if (messageResId != 0) {
			builder.setMessage(messageResId);
		}

		if (positive != null) {
			// A button with text resource 0 is not added, even if a listener was given.
			if (positive.textResId != 0) {
				builder.setPositiveButton(positive.textResId, positive.listener);
			}
		}

		if (negative != null) {
			if (negative.textResId != 0) {
				builder.setNegativeButton(negative.textResId, negative.listener);
			}
		}

		if (neutral != null) {
			if (neutral.textResId != 0) {
				builder.setNeutralButton(neutral.textResId, neutral.listener);
			}
		}

		if (cancelable != null) {
			builder.setCancelable(cancelable);
		}

		// Passed even when null, clearing any previous cancel listener on the new builder.
		builder.setOnCancelListener(cancelListener);
		// Marks state, forwards to the caller, wakes a thread waiting on the lock for blocking
		// dialogs, and reports to DialogActivity so its count drops.
		internalDismissListener = new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog)
			{
				dismissed = true;
				showing = false;

				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
				if (isBlocking()) {
					synchronized (getLock()) {
						getLock().notify();
					}
				}
				if (activity instanceof DialogActivity) {
					((DialogActivity) activity).onDialogDismissed();
				} //report dialog closed to the activity
			}
		};

		builder.setOnDismissListener(internalDismissListener);

		if (items != null) {
			builder.setSingleChoiceItems(items, checkedItem, itemListener);
		}

		// The custom view is set on the built dialog, not the builder.
		dialog = builder.create();

		if (view != null) {
			dialog.setView(view);
		}

		if (canceledOnTouchOutside != null) {
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}

		// A finishing activity leaves the dialog built but unshown, with showing still false.
		if (activity != null && !activity.isFinishing()) {
			dialog.show();
			showing = true;
		}
	}

	public AlertDialog getDialog()
	{
		return dialog;
	}

	/**
	 *  This function stores a description of what the button does to be realized when the dialog is shown.
	 * 	@param which		Something like DialogInterface.BUTTON_NEGATIVE
	 * 	@param textResId	The resourceID for the string to display for the button
	 * 	@param listener		The OnclickListener for the button
	 */
	public void setButton(@AlertDialogMetaData.DialogInterfaceConstants int which, int textResId, DialogInterface.OnClickListener listener)
	{
		// Setting the same which twice replaces the earlier button.
		AlertButton b = new AlertButton();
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

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
	{
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}

	public void setView(View view)
	{
		this.view = view;
	}

	public void setMessageResId(int rstId)
	{
		messageResId = rstId;
	}

	public void setIconResId(int resId)
	{
		iconResId = resId;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener)
	{
		this.items = items;
		this.checkedItem = checkedItem;
		itemListener = listener;
	}

	public void setTitleResId(int resId)
	{
		titleResId = resId;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
