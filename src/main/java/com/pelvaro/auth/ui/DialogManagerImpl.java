/*
 * Shows credential dialogs on the main thread for a caller on another thread, and blocks that
 * caller until the dialog reports credentials, an error or a cancel, or until 180 seconds pass.
 * showDialog first cancels any request still waiting. It then obtains the shared dialog activity
 * and a builder for it, stores a one-shot callback as the pending callback, posts dialog creation
 * to a main-looper handler and waits on a latch. The activity, builder, dialog and pending
 * callback are shared between the waiting thread and the main thread, and onComplete and dispose
 * clear them so the next request starts fresh.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.pelvaro.auth.CredentialMap;

import factory.DialogBuilderFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class DialogManagerImpl implements AuthDialogManager, AuthDialogActivity.CompletionListener
{
    /**
     * No code in this class reads either of these two public lists of type names.
     */
    public static final String[] dialogTypes =
            { "heading", "heading2", "confirmation", "plain", "warning", "error", "information", "none", "image", "hyperlink" };
    public static final String[] fieldTypes =
            { "username", "password", "passcode", "pin", "none", "newpassword", "textcredential", "domain", "realm", "savecredentials", "webview" };

    private final Context context;
    private final Handler handler;
    private final DialogBuilderFactory dialogBuilderFactory;

    /**
     * Written on the calling thread and read inside runnables posted to the main thread, hence
     * volatile.
     */
    private volatile AuthDialogActivity activity;
    /**
     * Callback of the request currently waiting; calling its onCancel releases the thread blocked
     * in showDialog.
     */
    private volatile DialogBuilder.DialogCallback callback;
    private volatile DialogBuilder dialogBuilder;
    private volatile Dialog dialog;

    public DialogManagerImpl(final Context context)
    {
       // A null factory makes the other constructor fall back to building DialogBuilderImpl
       // instances.
       this(context, null);
    }

    public DialogManagerImpl(final Context context,
                             final DialogBuilderFactory dialogBuilderFactory)
    {
        this.context = context;
        // Bound to the main looper, so every posted runnable touches the dialog and activity on
        // the UI thread.
        this.handler = new Handler(context.getMainLooper());
        this.dialogBuilderFactory = (dialogBuilderFactory != null ? dialogBuilderFactory : new DialogBuilderFactory()
        {
            public DialogBuilder createDialogBuilder(final Activity activity)
            {
                return new DialogBuilderImpl(activity);
            }
        });
    }

    /**
     * Fetches the activity lazily and registers this manager for its completion, returning null
     * when none could be obtained; the cached instance is reused until onComplete or dispose
     * clears it.
     */
    private Activity ensureActivity()
    {
        if (activity == null)
        {
            activity = AuthDialogActivity.getInstance(context);
            if (activity != null)
            {
                activity.setCompletionListener(this);
            }
        }

        return activity;
    }

    /**
     * Must run after ensureActivity, because the builder is created for whichever activity is
     * cached at that moment; the builder is kept until the activity goes away.
     */
    private void ensureDialogBuilder()
    {
        if (dialogBuilder == null)
        {
            dialogBuilder = dialogBuilderFactory.createDialogBuilder(activity);
        }
    }

    /**
     * Posted rather than run directly, so the activity is only touched on the main thread; the
     * posted call dismisses the activity's progress dialog if one is active.
     */
    private void hideActivity()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                if(activity!= null)
                activity.dismissProgressDialogIfActive();
            }
        });
    }

    /**
     * Fires onCancel on the last stored callback; the field is not cleared here, so later calls
     * reach that same callback again.
     */
    private synchronized void cancelPendingCallback()
    {
        if (callback != null)
        {
            callback.onCancel();
        }
    }


    private synchronized void setCallback(final DialogBuilder.DialogCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Posts a call that shows the activity's progress dialog; used after credentials arrive.
     */
    private void dismissActivity()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                if(activity!= null)
                    activity.showProgressDialog();
            }
        });
    }

    public void cancel()
    {
        cancelPendingCallback();
    }

    public AuthDialogManager.DialogResult showDialog(final AuthDialogManager.DialogRequest request)
    {
        try
        {
            // An earlier request that is still blocked is cancelled first, so its thread returns
            // USER_CANCEL before a new dialog replaces it.
            cancelPendingCallback();
            hideActivity();

            if (ensureActivity() == null)
            {
                return DialogResult.forResponse(DialogResponseType.COULD_NOT_CREATE_ACTIVITY);
            }

            ensureDialogBuilder();

            // One count, so the first of success, error, cancel or creation failure releases the
            // waiting thread; later countDown calls have no effect.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<AuthDialogManager.DialogResult> resultReference = new AtomicReference<AuthDialogManager.DialogResult>();

            // Each handler stores its result before counting down, so the reference is already
            // filled when await returns.
            final OnceDialogCallback onceCallback = new OnceDialogCallback(new DialogBuilder.DialogCallback()
            {
                public void onSuccess(final CredentialMap credentialMap)
                {
                    resultReference.set(DialogResult.forCredential(credentialMap));
                    //once we get credentials, show progress dialog
                    dismissActivity();
                    latch.countDown();
                }

                public void onError(final Exception ex)
                {
                    resultReference.set(DialogResult.forError(DialogResponseType.DIALOG_CALLBACK_EXCEPTION, ex));
                    latch.countDown();
                }

                public void onCancel()
                {
                    resultReference.set(DialogResult.forResponse(DialogResponseType.USER_CANCEL));
                    latch.countDown();
                }
            });

            // Stored before the post, so a cancel that arrives while the dialog is still being
            // built reaches this request.
            setCallback(onceCallback);

            handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Dismissing the previous dialog can fire its own dismiss listener, which
                        // reports a cancel to that older request's callback, not to this one.
                        if (dialog != null)
                        {
                            dialog.dismiss();
                            dialog = null;
                        }

                        final Dialog dialog = dialogBuilder.createDialog(activity, request.getRequirements(), request.getUrl(), onceCallback);

                        DialogManagerImpl.this.dialog = dialog;

                        // Any dismiss, whether by the user or by code, is reported as a cancel
                        // through the same wrapper that delivers success.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            public void onDismiss(final DialogInterface dialog)
                            {
                                onceCallback.onCancel();
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                            }
                        });

                        dialog.show();
                    }
                    catch (Exception e)
                    {
                        //On any exception in loading the dialog, relay back the error response and release the latch
                        resultReference.set(DialogResult.forError(DialogResponseType.DIALOG_CREATION_FAILED, e));
                        latch.countDown();
                    }
                }
            });

            try
            {
                // Example: if the user leaves the dialog open for more than 180 seconds, the
                // caller gets TIMEOUT_OCCURRED while the dialog stays on screen and its callback
                // stays pending.
                if (!latch.await(180, TimeUnit.SECONDS))
                {
                    return DialogResult.forResponse(DialogResponseType.TIMEOUT_OCCURRED);
                }
            }
            catch (InterruptedException e)
            {
                return DialogResult.forError(DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
            }

            AuthDialogManager.DialogResult result = resultReference.get();
            // A null value means the latch was released without a result being stored; this is
            // reported as an application error instead of returning null.
            return result == null ? DialogResult.forError(DialogResponseType.APPLICATION_ERROR_OCCURRED, new Exception("no responseReference set? Logic failure.")) : result;
        }
        catch (Exception ex)
        {
            return DialogResult.forError(DialogResponseType.APPLICATION_ERROR_OCCURRED, ex);
        }
    }

    /**
     * The dialog activity is gone: a dialog still waiting is cancelled, and the next one opens a
     * new activity with a new builder.
     */
    @Override
    public void onComplete()
    {
        cancelPendingCallback();
        activity = null;
        dialogBuilder = null;
    }

    /**
     * Cancels the waiting request, finishes the activity and dismisses the dialog from the calling
     * thread; after this, the next showDialog fetches a new activity and builder.
     */
    public void dispose()
    {
        cancelPendingCallback();

        if (this.activity != null)
        {
            activity.finish();
            activity = null;
        }

        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        this.dialogBuilder = null;
    }
}
