package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.CertPasswordRequest;
import app.storeflow.PasswordPromptResponse;
import app.storeflow.ViewContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Dialog class to Support the Certificate password prompt it uses the view contract being specified in this case the
 * "CertPasswordRequest", and then updates the view with it. This isolates client code from needing to know that
 * not all these dialogs work in the same way.
 */

public class SmartcardCertPasswordPrompt {

	private final LayoutInflater inflater;

	private final Context context;

	private PasswordPromptResponse response;

	public SmartcardCertPasswordPrompt(Context context, LayoutInflater inflater) {

		this.context = context;
		this.inflater = inflater;
	}

	private void clearResponse() {
		response = null;
	}

	/**
	 * Stores the response from the handler, and signals the local latch so that it can be retrieved by the prompt
	 * code.
	 */
	private void storeResponse(CountDownLatch latch, PasswordPromptResponse response) {
		this.response = response;
		latch.countDown();
	}

	/**
	 * Shows the certificate password prompt and waits up to 300 seconds for the user's response.
	 */
	public PasswordPromptResponse prompt(PromptContract.RequestType type, CertPasswordRequest request) {

		if(type != PromptContract.RequestType.CERT_PASSWORD){
			return new PasswordPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST,null);
		}

		PromptParams.PromptResponseType rc = null;

		InterruptedException exception = null;

		clearResponse();

		CountDownLatch latch = new CountDownLatch(1);

		ModelListener<PasswordPromptResponse> doneNotifier = (r) -> storeResponse(latch, r);
		ViewContext<CertPasswordRequest> viewContext = new ViewContext<>(context, inflater, request, doneNotifier);

		SmartcardCertPasswordHandler handler = new SmartcardCertPasswordHandler(viewContext);

		try {
			// The wait is capped at 300 seconds, and the calling thread blocks for that long.
			if (!latch.await(300L, TimeUnit.SECONDS)) {
				AppLog.info("ScardCertPasswordPrompt", "Timeout Occurred while getting response");
				rc = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
			}
		}
		catch (InterruptedException e) {
			exception = e;
			AppLog.error("ScardCertPasswordPrompt", AppLog.getStackTrace(e));
			rc = PromptParams.PromptResponseType.EXCEPTION_THROWN;
		} finally {
			// The handler is released on success, timeout and interrupt alike.
			handler.release();
		}
		PasswordPromptResponse response;

		if (rc != null) {
			response = new PasswordPromptResponse(rc,exception);
		} else {
			// This branch runs only after storeResponse has set this.response and opened the
			// latch.
			response = new PasswordPromptResponse(this.response.getResponseType(),this.response.getException());
		}

		// The text is copied whenever a response exists, including one that arrived after the
		// timeout.
		if(this.response != null) {
			response.setText(this.response.getText());
		}

		AppLog.info("ScardCertPasswordPrompt", "Setting Response for SmartcardCertList Prompt:" + response.getResponseType());

		return response;
	}
}
