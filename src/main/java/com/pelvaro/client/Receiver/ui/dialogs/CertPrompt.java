/*
 * Shows a certificate prompt and blocks the calling thread until the user answers or 300 seconds
 * pass, then returns the result as a new PromptErrorResponse. show builds a ViewContext that
 * carries the certificate holder and a listener, hands it to a CertHandler, and waits on a latch
 * with a count of one. The listener stores the answer in the response field and then opens the
 * latch. The field is cleared before and after every call so that no answer carries over to the
 * next prompt, and the handler is released whatever the outcome.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.PromptErrorResponse;
import app.storeflow.SslCertificateHolder;
import app.storeflow.ViewContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CertPrompt
{
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Written only by onResponse and read by show once the latch has opened; null whenever no
     * prompt is waiting.
     */
    private PromptErrorResponse response;

    public CertPrompt(Context context, LayoutInflater inflater)
    {
        this.context = context;
        this.inflater = inflater;
    }

    private void clearResponse()
    {
        this.response = null;
    }

    /**
     * The answer is stored before countDown, so when await in show returns true the field already
     * holds this answer.
     */
    private void onResponse(CountDownLatch countDownLatch, PromptErrorResponse response)
    {
        this.response = response;
        countDownLatch.countDown();
    }

    public PromptErrorResponse show(PromptContract.RequestType requestType, SslCertificateHolder sslCertificateHolder)
    {
        InterruptedException interruptedException = null;
        // Only the three certificate request types are served. Any other type returns
        // INVALID_REQUEST at once, without showing a prompt or touching the stored answer.
        if ((requestType != PromptContract.RequestType.CERT_WARNING) && (requestType != PromptContract.RequestType.CERT_SSL_ERROR) && (requestType != PromptContract.RequestType.CERT_SSL_ERROR_STRICT)) {
            return new PromptErrorResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);
        }
        clearResponse();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ModelListener<PromptErrorResponse> modelListener = response -> onResponse(countDownLatch, response);
        ViewContext viewContext = new ViewContext<>(this.context, this.inflater, sslCertificateHolder, modelListener);
        CertHandler certHandler = new CertHandler(viewContext, requestType);
        PromptParams.PromptResponseType promptResponseType;
        try
        {
            // await returns true as soon as the listener fires and false after 300 seconds with no
            // answer. The calling thread is blocked here, so the answer has to be delivered from
            // another thread.
            if (!countDownLatch.await(300L, TimeUnit.SECONDS))
            {
                AppLog.warn("CertPrompt", "Timeout Occurred while getting response");
                promptResponseType = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
            }
            else
            {
                promptResponseType = null;
            }
        }
        catch (InterruptedException exception)
        {
            interruptedException = exception;
            AppLog.error("CertPrompt", AppLog.getStackTrace(interruptedException));
            promptResponseType = PromptParams.PromptResponseType.EXCEPTION_THROWN;
        }
        finally
        {
            // Runs on answer, timeout and interrupt alike, so the handler is released before show
            // returns.
            certHandler.release();
        }
        // A non-null promptResponseType means timeout or interrupt; only when it is null is the stored
        // answer copied.
        PromptErrorResponse promptResponse = promptResponseType != null
                ? new PromptErrorResponse(promptResponseType, interruptedException)
                : new PromptErrorResponse(this.response.getResponseType(), this.response.getException());
        clearResponse();
        return promptResponse;
    }
}
