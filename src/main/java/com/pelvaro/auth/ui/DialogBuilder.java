package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.Dialog;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/** Builds an authentication dialog within the Activity. */
public interface DialogBuilder
{
    /**
     * Must be run on the UI thread.
     *
     * @param context the Activity that hosts the dialog.
     * @param requirements the requirements to fulfill with the builder.
     * @param nextUrl is the URL of the requirements.
     * @param callback is the callback to notify of completion (or error)
     */
    Dialog createDialog(final Activity context, final GenericFormsRequirement[] requirements, final String nextUrl, final DialogCallback callback) throws Exception;

    /**
     * Exactly one of these methods is expected per dialog. OnceDialogCallback enforces that when
     * callers report more than once.
     */
    public static interface DialogCallback
    {
        void onSuccess(final CredentialMap credentialMap);

        void onError(final Exception ex);

        void onCancel();
    }
}
