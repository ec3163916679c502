/*
 * Runs the certificate warning prompt through a Handler bound to the main looper and turns the
 * user's button choice into a PromptResponseType for a ResponseListener. Construction requests the
 * dialog at once: the request message is dispatched on the constructing thread and posts
 * showDialog() to the main looper, so the dialog is built on the main thread. Clicks come back
 * through ResponseButtonListener, which dispatches a response message that calls the listener on
 * the clicking thread. cancel() drops any work still queued and closes the dialog.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class CertHandle extends Handler {

    private static final String LOG_TAG = "BeaconRanger";

    private enum MessageTypes {
        /**
         * Messages carry ordinal() in what, and handleMessage maps it back with values(); the type
         * numbers play no part in this.
         */
        SHOW_WARNING_DIALOG(1), CHECK_WARNING_RESPONSE(2), SHOW_CERT_DETAIL_DIALOG(3);
        private int type;
        MessageTypes(int type) {
            this.type = type;
        }
    }

    private final CertDialog dialog;
    private final Context context;
    private final LayoutInflater inflater;
    private final ResponseListener listener;

    public CertHandle(Context context, LayoutInflater inflater, ResponseListener listener) {
        super(context.getMainLooper());
        final CountDownLatch latch = new CountDownLatch(1);
        this.context = context;
        this.inflater = inflater;
        this.listener = listener;
        this.dialog = new CertDialog(context, inflater);
        showWarning();
    }

    private void onCancelClicked() {
        Log.i(LOG_TAG, "CertHandle.clickCancelled");
        sendResponse(PromptResponseType.USER_CANCEL);
    }

    private void onTrustClicked() {
        Log.i(LOG_TAG, "CertHandle.clickTrusted");
        sendResponse(PromptResponseType.USER_OK);
    }

    private void onNeutralClicked() {
        Log.i(LOG_TAG, "CertHandle.clickNetual");
        sendResponse(PromptResponseType.USER_NETUAL);
    }

    private void sendResponse(PromptResponseType obj) {
        // dispatchMessage calls handleMessage at once on the current thread instead of queuing, so
        // the listener has run before sendResponse returns.
        final Message response = Message.obtain(this, MessageTypes.CHECK_WARNING_RESPONSE.ordinal());
        response.obj = obj;
        dispatchMessage(response);
    }

    private void showDialog() {
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(context.getResources().getString(R.string.dialog_message));
        dialog.setPositiveButton(R.string.dialog_trusted_button);
        dialog.setNeutralButton(R.string.dialog_netual_button);
        dialog.setNegativeButton(R.string.dialog_cancelled_button);

        final ResponseButtonListener bl = new ResponseButtonListener(new WeakReference<>(dialog));
        // cancelOutside is false, so an outside touch does not close the prompt; a close by the
        // back key is reported as the negative button.
        dialog.show(bl, false);
    }

    public void cancel() {
        // Null removes every queued message and posted runnable of this handler, including a
        // showDialog() that has not run yet, so the prompt cannot appear after cancel.
        removeCallbacksAndMessages(null);
        dialog.cancel();
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg == null) {
            Log.i(LOG_TAG, "msg is null");
            return;
        }
        // what must be 0 to 2, the ordinals produced by showWarning() and sendResponse().
        MessageTypes type = MessageTypes.values()[msg.what];
        switch (type) {
            case SHOW_WARNING_DIALOG:
                Log.i(LOG_TAG, "handleMessage.SHOW_WARNING_DIALOG");
                // Posting moves the dialog work to the main looper, since showWarning() may be
                // dispatched from another thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });
                break;
            case SHOW_CERT_DETAIL_DIALOG:
                break;
            case CHECK_WARNING_RESPONSE:
                // A response message with no obj is reported as an application error.
                PromptResponseType responseType = PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    responseType = (PromptResponseType) msg.obj;
                }
                listener.onResponse(responseType);
                break;
            default:
                Log.i(LOG_TAG, "Cannot run Message type:" + type);
                sendResponse(PromptResponseType.APPLICATION_ERROR_OCCURRED);
                break;
        }
    }

    public void showWarning() {
        Message warning = Message.obtain(this, MessageTypes.SHOW_WARNING_DIALOG.ordinal());
        dispatchMessage(warning);
    }

    /**
     * Each click first marks the dialog as clicked through the parent, then reports the answer,
     * then closes the dialog; the flag keeps the dismiss listener from sending an extra
     * USER_CANCEL. A close by the back key also reaches onNegative and is reported as USER_CANCEL.
     */
    private class ResponseButtonListener extends CertDialog.DefaultButtonCallback {

        public ResponseButtonListener(WeakReference<CertDialog> dialogRef) {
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
