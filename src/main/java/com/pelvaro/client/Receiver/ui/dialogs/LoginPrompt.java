package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ElementList;
import app.storeflow.MaskedPromptResponse;
import app.storeflow.ViewContext;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Generic Dialog class to Support various type of Netscaler prompts, the dialog in this case simply
 * uses the view contract being specified, and then updates the view with it. This isolates client code from needing
 * to know that not all these dialogs work in the same way.
 */

public class LoginPrompt {

	private final LayoutInflater inflater;

	private final Context context;

	private MaskedPromptResponse response;

	public LoginPrompt(Context context, LayoutInflater inflater) {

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
	private void storeResponse(CountDownLatch latch, MaskedPromptResponse response) {
		this.response = response;
		latch.countDown();
	}

	/**
	 * Shows the login prompt and waits up to 300 seconds for the user's response.
	 */
	@SuppressWarnings("unchecked")
	public synchronized MaskedPromptResponse prompt(PromptContract.RequestType type, ElementList request) {

		if(type != PromptContract.RequestType.LOGIN){
			return new MaskedPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST,null);
		}

		PromptParams.PromptResponseType rc = null;

		InterruptedException exception = null;

		clearResponse();

		CountDownLatch latch = new CountDownLatch(1);

		ModelListener<MaskedPromptResponse> doneNotifier = (r) -> storeResponse(latch, r);

		ViewContext<ElementList> viewContext = new ViewContext<>(context, inflater, request, doneNotifier);

		LoginHandler handler = new LoginHandler(viewContext);

		try {
			if (!latch.await(300L, TimeUnit.SECONDS)) {
				AppLog.info("LoginPrompt", "Timeout Occurred while getting User response");
				rc = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
			}
		} catch (InterruptedException e) {
			exception = e;
			AppLog.error("LoginPrompt", AppLog.getStackTrace(e));
			rc =  PromptParams.PromptResponseType.EXCEPTION_THROWN;
		} finally {
			handler.release();
		}
		MaskedPromptResponse response;

		if(rc != null){
			response  = new MaskedPromptResponse(rc,exception);
			// An empty map is used instead of null, so callers can always read values after a
			// timeout or interrupt.
			response.setValues(new HashMap<>());
		}else{
			response = new MaskedPromptResponse(this.response.getResponseType(),this.response.getException());
			// The values are copied, so the returned map is independent of the one held in the
			// handler's response.
			response.setValues(new HashMap<>(this.response.getValues()));
		}

		AppLog.info("LoginPrompt", "Setting Response for Login Prompt:" + response.getResponseType());

		// The stored response is cleared so no entered values stay in this object after returning.
		clearResponse();

		return response;
	}
}
