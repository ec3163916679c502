/*
 * Shows the demo registration prompt and blocks the caller until the user answers or 300 seconds
 * pass. It works the same way as the other prompts here: a listener stores the answer and opens a
 * latch with a count of one, show waits on that latch and then releases the DemoHandler. The
 * result is a DetailedPromptResponse that, on success, also carries the error code, error message
 * and detail from the answer. The stored answer is cleared before and after every call.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.DetailedPromptResponse;
import app.storeflow.TextParams;
import app.storeflow.ViewContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DemoPrompt
{
    private static final String TAG = "DemoPrompt";
    private final Context context;
    private final LayoutInflater inflater;
    private DetailedPromptResponse response;

    public DemoPrompt(Context context, LayoutInflater inflater)
    {
        this.context = context;
        this.inflater = inflater;
    }

    private void clearResponse()
    {
        this.response = null;
    }

    /**
     * The store happens before countDown, so show sees this answer as soon as the wait ends.
     */
    private void onResponse(CountDownLatch countDownLatch, DetailedPromptResponse response)
    {
        this.response = response;
        countDownLatch.countDown();
    }

    public DetailedPromptResponse show(PromptContract.RequestType requestType, TextParams textParams)
    {
        // Any request type other than DEMO_REGISTRATION gets INVALID_REQUEST, with every other
        // part null and no prompt shown.
        if (requestType != PromptContract.RequestType.DEMO_REGISTRATION)
            return new DetailedPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null, null, null, null);
        clearResponse();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ModelListener<DetailedPromptResponse> modelListener = detailedResponse -> onResponse(countDownLatch, detailedResponse);
        ViewContext viewContext = new ViewContext<>(this.context, this.inflater, textParams, modelListener);
        DemoHandler demoHandler = new DemoHandler(viewContext);
        PromptParams.PromptResponseType promptResponseType;
        InterruptedException interruptedException = null;
        try
        {
            // Waits at most 300 seconds. A false result means no answer arrived in that time, and
            // this case is logged at info level.
            if (!countDownLatch.await(300L, TimeUnit.SECONDS)) {
                AppLog.info(TAG, "Timeout Occurred while getting User response");
                promptResponseType = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
            } else {
                promptResponseType = null;
            }
        } catch (InterruptedException exception) {
            interruptedException = exception;
            AppLog.error(TAG, AppLog.getStackTrace(interruptedException));
            promptResponseType = PromptParams.PromptResponseType.EXCEPTION_THROWN;
        } finally {
            // Released on every outcome, including an interrupt.
            demoHandler.release();
        }
        DetailedPromptResponse detailedPromptResponse;
        if (promptResponseType != null)
        {
            // On a timeout or an interrupt, the error code, message and detail are null, and only
            // an interrupt supplies the exception.
            detailedPromptResponse = new DetailedPromptResponse(promptResponseType, interruptedException, null, null, null);
        }
        else
        {
            // On an answer, all five parts of the stored answer are copied into a new object, so
            // the cleared field does not affect what is returned.
            detailedPromptResponse = new DetailedPromptResponse(response.getResponseType(), response.getException(), response.getErrorCode(), response.getErrorMessage(), response.getDetail());
        }
        AppLog.info("DemoPrompt", "Setting Response for Demo Prompt:" + detailedPromptResponse.getResponseType());
        // Cleared after copying so that a later call starts with no answer.
        clearResponse();
        return detailedPromptResponse;
    }
}
