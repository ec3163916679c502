/*
 * Shows a user selector prompt built from a StringSetHolder and blocks the caller for up to 300
 * seconds until a choice arrives. A listener stores the answer and opens a latch with a count of
 * one. show waits on the latch, releases the SelectorHandler and returns a new TextPromptResponse
 * holding the status, any exception and the chosen text. The stored answer is cleared before and
 * after every call.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.StringSetHolder;
import app.storeflow.TextPromptResponse;
import app.storeflow.ViewContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SelectorPrompt {
    private final Context context;
    private final LayoutInflater inflater;
    private TextPromptResponse response;

    public SelectorPrompt(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    private void clearResponse() {
        this.response = null;
    }

    /**
     * The store happens before countDown, so the waiting show sees this answer.
     */
    private void onResponse(CountDownLatch countDownLatch, TextPromptResponse promptErrorResponse) {
        this.response = promptErrorResponse;
        countDownLatch.countDown();
    }

    public TextPromptResponse show(PromptContract.RequestType requestType, StringSetHolder stringSetHolder) {
        InterruptedException interruptedException = null;
        // Only USER_SELECTOR is served; any other type returns INVALID_REQUEST with nothing shown.
        if (requestType != PromptContract.RequestType.USER_SELECTOR) {
            return new TextPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);
        }
        clearResponse();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ModelListener<TextPromptResponse> modelListener = response -> onResponse(countDownLatch, response);
        ViewContext viewContext = new ViewContext<>(this.context, this.inflater, stringSetHolder, modelListener);
        SelectorHandler selectorHandler = new SelectorHandler(viewContext);
        PromptParams.PromptResponseType promptResponseType;
        try {
            // A false result means 300 seconds passed with no answer.
            if (!countDownLatch.await(300L, TimeUnit.SECONDS)) {
                AppLog.warn("SelectorPrompt", "Timeout Occurred while getting response");
                promptResponseType = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
            } else {
                promptResponseType = null;
            }
        } catch (InterruptedException exception) {
            interruptedException = exception;
            AppLog.error("SelectorPrompt", AppLog.getStackTrace(exception));
            promptResponseType = PromptParams.PromptResponseType.EXCEPTION_THROWN;
        } finally {
            // Released on every outcome.
            selectorHandler.release();
        }
        TextPromptResponse promptResponse;
        if (promptResponseType != null) {
            // The status is TIMEOUT_OCCURRED or EXCEPTION_THROWN, and only an interrupt supplies
            // the exception.
            promptResponse = new TextPromptResponse(promptResponseType, interruptedException);
        } else {
            promptResponse = new TextPromptResponse(this.response.getResponseType(), this.response.getException());
        }
        // The text is copied whenever an answer is stored, separately from how the status was
        // chosen.
        if (this.response != null) {
            promptResponse.setText(this.response.getText());
        }
        clearResponse();
        return promptResponse;
    }
}
