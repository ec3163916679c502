package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class WelcomeProgressDialog extends ProgressDialog {

	/**
	 * Sets a progress dialogue with the default welcome message
	 * string.
	 */
	public WelcomeProgressDialog(Context context ) {
		this(context,R.string.welcome_progess_dialog_message);
	}
	
	/**
	 * Sets a progress dialogue, this implementation will also force the
	 * progress dialogue to not be cancellable
	 */
	public WelcomeProgressDialog(Context context, int messageId ) {
		super(context);
		String message = context.getString(messageId);
		
		// No title is set, so the dialog shows just the spinner and message.
		setTitle(null);
		setMessage(message);
		// Back presses and outside taps cannot close this dialog; code must dismiss it explicitly.
		setCancelable(false);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}


	
}
