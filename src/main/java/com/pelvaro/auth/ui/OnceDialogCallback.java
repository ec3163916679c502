/*
 * Passes only the first of onSuccess, onError or onCancel on to a delegate, even when the calls
 * come from different threads. Every call increments one shared AtomicInteger, and getAndIncrement
 * returns 0 only for the first call, so all later calls of any kind are dropped.
 */
package com.pelvaro.auth.ui;

import com.pelvaro.auth.CredentialMap;

import java.util.concurrent.atomic.AtomicInteger;

/** Delegates to another implementation - once. */
public class OnceDialogCallback implements DialogBuilder.DialogCallback
{
    final private DialogBuilder.DialogCallback delegate;
    private final AtomicInteger callCount = new AtomicInteger(0);

    public OnceDialogCallback(final DialogBuilder.DialogCallback delegate)
    {
        this.delegate = delegate;
    }

    public void onSuccess(final CredentialMap credentialMap)
    {
        if (callCount.getAndIncrement() == 0)
        {
            delegate.onSuccess(credentialMap);
        }
    }

    public void onError(final Exception ex)
    {
        if (callCount.getAndIncrement() == 0)
        {
            delegate.onError(ex);
        }
    }

    public void onCancel()
    {
        if (callCount.getAndIncrement() == 0)
        {
            delegate.onCancel();
        }
    }

}
