package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.CertListRequest;
import app.storeflow.IntPromptResponse;
import app.storeflow.ViewContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Generic Dialog class to Support various type of Netscaler prompts, the dialog in this case simply
 * uses the view contract being specified in this case the "CertListRequest", and then updates
 * the view with it. This isolates client code from needing to know that not all these dialogs work
 * in the same way.
 */

public class SmartcardCertListPrompt {

	private final LayoutInflater inflater;

	private final Context context;

	private IntPromptResponse response;

	public SmartcardCertListPrompt(Context context, LayoutInflater inflater) {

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
	private void storeResponse(CountDownLatch latch, IntPromptResponse response) {
		this.response = response;
		latch.countDown();
	}

	/**
	 * Shows the certificate list prompt and waits up to 300 seconds for the user's response.
	 */
	public IntPromptResponse prompt(PromptContract.RequestType type, CertListRequest request) {

		// A mismatched type returns at once with a count of -1, and no dialog is built.
		if(type != PromptContract.RequestType.CERT_LIST){
			IntPromptResponse rc = new IntPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST,null);
			rc.setCount(-1);
			return rc;
		}

		PromptParams.PromptResponseType rc = null;

		InterruptedException exception = null;

		clearResponse();

		CountDownLatch latch = new CountDownLatch(1);

		ModelListener<IntPromptResponse> doneNotifier = (r) -> storeResponse(latch, r);
		ViewContext<CertListRequest> viewContext = new ViewContext<>(context, inflater, request, doneNotifier);

		// Building the handler presumably shows the view. Its doneNotifier fills this.response and
		// opens the latch, which is why the latch exists before the handler.
		SmartcardCertListHandler handler = new SmartcardCertListHandler(viewContext);

		try {
			// This blocks the calling thread for up to 300 seconds, so it must not be called on
			// the thread that delivers the user's answer.
			if (!latch.await(300L, TimeUnit.SECONDS)) {
				AppLog.info("SmartcardCertListPrompt", "Timeout Occurred while getting response");
				rc = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
			}
		}
		catch (InterruptedException e) {
			exception = e;
			AppLog.error("SmartcardCertListPrompt", AppLog.getStackTrace(e));
			rc = PromptParams.PromptResponseType.EXCEPTION_THROWN;
		} finally {
			// The handler is released on every path, including timeout and interrupt, so the
			// prompt does not stay open.
			handler.release();
		}
		IntPromptResponse response;

		if (rc != null) {
			response = new IntPromptResponse(rc,exception);
		} else {
			// Reached only when the latch opened, which happens only through storeResponse, so
			// this.response has been set.
			response = new IntPromptResponse(this.response.getResponseType(),this.response.getException());
		}

		// After a timeout, a response that arrived late may still supply the count here.
		if(this.response != null) {
			response.setCount(this.response.getCount());
		}

		AppLog.info("SmartcardCertListPrompt", "Setting Response for SmartcardCertList Prompt:" + response.getResponseType());

		return response;
	}
}
