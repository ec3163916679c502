/*
 * Drives a three-button warning prompt through a Handler bound to the main looper. The constructor
 * dispatches a show request at once, and handling that request posts buildDialog so the
 * AlertDialog is created on the main thread. Each button click dispatches a response message that
 * hands the matching PromptResponseType to the callback. dispose drops any pending posts and
 * closes the dialog, and CertTrustChecker calls it in a finally block once its wait ends.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.hdxcast.ErrorMessages;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

// Shows the untrusted hub warning dialog and reports the user's choice to the callback
public class CertHandle extends Handler {
    /**
     * Messages carry the ordinal (0, 1, 2) as what, and handleMessage maps it back through
     * values(), so the type numbers 1 to 3 never travel in a message.
     */
    private enum MessageTypes {
        SHOW_WARNING_DIALOG(1),
        CHECK_WARNING_RESPONSE(2),
        SHOW_CERT_DETAIL_DIALOG(3);
        private int type;

        private MessageTypes(int type) {
            this.type = type;
        }
    }

    private final PromptDialog dialog;
    private final Context context;
    private final LayoutInflater inflater;
    private final ResponseCallback callback;

    public CertHandle(Context context, LayoutInflater inflater, ResponseCallback cb) {
        // Binding to the main looper makes posted runnables, including the dialog build, run on
        // the UI thread whatever thread constructs this handler.
        super(context.getMainLooper());
        CountDownLatch ca = new CountDownLatch(1);
        this.context = context;
        this.inflater = inflater;
        this.callback = cb;
        dialog = new PromptDialog(context, inflater);
        // Showing starts inside the constructor, so a result can only be delivered to the callback
        // passed here.
        showWarning();
    }

    private void onCancelClicked() {
        Log.i("HubScreen", "CertHandle.clickCancelled");
        postResponse(PromptResponseType.USER_CANCEL);
    }

    private void onTrustClicked() {
        Log.i("HubScreen", "CertHandle.clickTrusted");
        postResponse(PromptResponseType.USER_OK);
    }

    private void onNeutralClicked() {
        Log.i("HubScreen","CertHandle.clickNetual");
        postResponse(PromptResponseType.USER_NETUAL);
    }


    /**
     * dispatchMessage runs handleMessage at once on the calling thread rather than queueing, so
     * the callback fires inside the button click on the main thread.
     */
    private void postResponse(PromptResponseType result) {
        Message msg = Message.obtain(this, MessageTypes.CHECK_WARNING_RESPONSE.ordinal());
        msg.obj = result;
        dispatchMessage(msg);
    }

    /**
     * Buttons get only resource ids and no listeners; DialogButtonHandler receives every click,
     * and false keeps an outside touch from closing the dialog.
     */
    private void buildDialog() {
        dialog.setTitle(ErrorMessages.titleRes);
        dialog.setMessage(context.getResources().getString(ErrorMessages.messageRes));
        dialog.setPositiveButton(ErrorMessages.positiveRes);
        dialog.setNeutralButton(ErrorMessages.neutralRes);
        dialog.setNegativeButton(ErrorMessages.negativeRes);
        dialog.show(new DialogButtonHandler(new WeakReference<>(dialog)), false);
    }





    /**
     * Removing every callback and message also drops the build runnable if it has not run yet; the
     * dialog is then closed and marked dismissed so its dismiss listener does not report a late
     * cancel.
     */
    public void dispose() {
        removeCallbacksAndMessages(null);
        dialog.dismissDialog();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Log.i("HubScreen", "msg is null");
            return;
        }
        // msg.what indexes values() by ordinal; SHOW_CERT_DETAIL_DIALOG is accepted and does
        // nothing.
        switch(MessageTypes.values()[msg.what]) {
            case SHOW_CERT_DETAIL_DIALOG:
            break;
            case SHOW_WARNING_DIALOG: {
                Log.i("HubScreen", "handleMessage.SHOW_WARNING_DIALOG");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        buildDialog();
                    }
                };
                // The build is posted rather than run here because showWarning dispatches
                // synchronously on the constructor's thread, which may not be the main thread.
                post(runnable);
                break;
            }
            case CHECK_WARNING_RESPONSE: {
                // A message without an object resolves to APPLICATION_ERROR_OCCURRED, so the
                // callback always receives a non-null value.
                PromptResponseType result = PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    result = (PromptResponseType)msg.obj;
                }
                final PromptResponseType finalResult = result;
                callback.onResult(finalResult);
                break;
            }
            default:
                Log.i("HubScreen", "Cannot run Message type:" + MessageTypes.values()[msg.what]);
                postResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

    public void showWarning() {
       dispatchMessage(Message.obtain(this, MessageTypes.SHOW_WARNING_DIALOG.ordinal()));
    }



    /**
     * Each override calls super first, which sets the dialog's clicked flag, so the dismiss that
     * follows is not also reported as a negative answer by the dismiss listener.
     */
    private class DialogButtonHandler extends PromptDialog.DefaultButtonCallback {
        public DialogButtonHandler(WeakReference<PromptDialog> dialogRef) {
            super(dialogRef);
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            super.onNegative(dialog, which);
            onCancelClicked();
            dialog.dismiss();
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            super.onPositive(dialog, which);
            onTrustClicked();
            dialog.dismiss();
        }

        @Override
        public void onNeutral(DialogInterface dialog, int which) {
            super.onNeutral(dialog, which);
            onNeutralClicked();
            dialog.dismiss();
        }
    }
}
