/*
 * Maps four network and setup error types to their own message resources and hands every other
 * error type to the inherited ErrorDialog handling.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;

/**
 * Handles Server and Custom Store connection errors and display to users.
 * 
 *
 */
public class ConnectionErrorDialog extends ErrorDialog {

	public ConnectionErrorDialog(Context context, LayoutInflater inflater) {
		super(context, inflater);
	}
		
	@Override
	public void showError(ErrorType error) {
		
		switch(error)
		{	
		
			case ERROR_WELCOME_DEMO_REQUIRES_EMAIL_ADDRESS:{
				showErrorResource(R.string.ERROR_WELCOME_DEMO_REQUIRES_EMAIL_ADDRESS, error);
				break;					
			}
			// The no-network error uses the detection message resource, not one named after this
			// error type.
			case ERROR_NO_NETWORK: {
				showErrorResource(R.string.ERROR_DETECTION_NO_NETWORK, error);
				break;
			}
			case ERROR_DETECTION_CANNOT_DETECT_SERVER:{
				showErrorResource(R.string.ERROR_DETECTION_CANNOT_DETECT_SERVER, error);
				break;
			}
			case ERROR_DETECTION_MALFORMED_URL:{
				showErrorResource(R.string.ERROR_DETECTION_MALFORMED_URL, error);
				break;
			}
			// Any error type without a case above falls back to the parent's showError, so the
			// cases here only override its message choice.
			default: {
				
				super.showError(error);
				
			}
		}		
	
	}
}
