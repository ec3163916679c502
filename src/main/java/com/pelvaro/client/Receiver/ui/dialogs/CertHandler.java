/*
 * Shows one of three certificate prompts for an SSL certificate and reports the user's choice to
 * the parent listener as a PromptErrorResponse. The constructor picks the prompt from the
 * RequestType and requests it at once. Each button click becomes a message for handleMessage,
 * which either reports a response or hands off to CertDetailHandler. Messages go through
 * dispatchMessage and so run on the calling thread, while dialog building is posted to the main
 * looper's queue. A single BaseDialog is reused for every prompt, including when the prompt is
 * shown again after the details dialog returns USER_OK.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.PromptErrorResponse;
import app.storeflow.SslCertificateHolder;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;

public class CertHandler extends Handler {

    /**
     * Message codes for this handler. A message's what holds the constant's ordinal, which
     * handleMessage maps back through the cached values array, so SHOW_WARNING_DIALOG arrives as 0
     * and SHOW_SSL_ERROR_DIALOG_STRICT as 4; reordering the constants changes those codes.
     */
    private enum MessageTypes {
        SHOW_WARNING_DIALOG(1),
        CHECK_WARNING_RESPONSE(2),
        SHOW_CERT_DETAIL_DIALOG(3),
        SHOW_SSL_ERROR_DIALOG(4),
        SHOW_SSL_ERROR_DIALOG_STRICT(5);
        /**
         * Cached once so handleMessage does not clone the array from values() on every message.
         */
        private static MessageTypes[] values = MessageTypes.values();

        MessageTypes(final int typeRef) {
        }
    }


    /**
     * Button listener shared by all three prompts. Each callback first runs the WeakButtonListener
     * behaviour, then turns the click into a response or a details request, and only then
     * dismisses the dialog.
     */
    private class CertDialogListener extends BaseDialog.WeakButtonListener {

        public CertDialogListener(WeakReference<BaseDialog> dialog3) {
            super(dialog3);
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            sendCancel();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            sendOk();
            dialog.dismiss();
        }

        @Override
        public void onNeutralClick(DialogInterface dialog, int which) {
            super.onNeutralClick(dialog, which);
            // Opens the details view; its result comes back through the callback field into
            // onWarningResult.
            requestCertDetail();
            dialog.dismiss();
        }

        /**
         * Both helpers route the choice through CHECK_WARNING_RESPONSE, so it reaches the parent
         * the same way as error responses.
         */
        private void sendCancel() {
            sendResponseMessage(PromptParams.PromptResponseType.USER_CANCEL);
        }

        private void sendOk() {
            sendResponseMessage(PromptParams.PromptResponseType.USER_OK);
        }
    }

    private static final String LOG_TAG = "CHandler";
    private final Context          context;
    private final CertDetailHandler detailHandler;
    private final BaseDialog        dialog;
    /**
     * Certificate model; its host is formatted into the warning text.
     */
    private final SslCertificateHolder    certRequest;
    /**
     * Parent listener that receives the final PromptErrorResponse.
     */
    private final ModelListener responder;
    private final ModelListener<PromptErrorResponse> callback;


    /**
     * Bound to the main looper of the given context, so posted dialog builds run on the UI thread.
     * The details handler gets a copy of the view context whose parent is the local callback
     * instead of the outer listener, and the first prompt is requested before the constructor
     * returns.
     */
    public CertHandler(ViewContext<SslCertificateHolder> ctxt, RequestType type) {
        super(ctxt.getContext().getMainLooper());

        this.context = ctxt.getContext();
        this.responder = ctxt.getParent();
        this.certRequest = ctxt.getModel();
        this.dialog = new BaseDialog(context, ctxt.getInflater());
        // the details dialog reports back here so the original prompt can be shown again
        this.callback = res -> onWarningResult(type, res);

        ViewContext<SslCertificateHolder> dialogCtx = new ViewContext<SslCertificateHolder>(context,
                ctxt.getInflater(), ctxt.getModel(), callback);

        this.detailHandler = new CertDetailHandler(dialogCtx);

        showDialogFor(type);
    }


    private void requestCertDetail() {
        dispatchMessage(Message.obtain(this, MessageTypes.SHOW_CERT_DETAIL_DIALOG.ordinal()));
    }

    private void showWarningDialog() {
        buildWarningDialog();
    }

    private void showSslErrorDialog() {
        buildSslErrorDialog();
    }

    private void showStrictSslErrorDialog() {
        buildStrictSslErrorDialog();
    }

    /**
     * USER_OK from the details dialog means return to the prompt for rType; any other result, such
     * as USER_CANCEL, ends the flow and is passed on unchanged.
     */
    private void onWarningResult(final RequestType rType, final PromptErrorResponse result) {
        if (result.getResponseType() != PromptParams.PromptResponseType.USER_OK) {
            sendResponseMessage(result.getResponseType());
        } else {
            showDialogFor(rType);
        }
    }

    /**
     * Wraps the state in a CHECK_WARNING_RESPONSE message and handles it immediately through
     * dispatchMessage, without going through the queue.
     */
    private void sendResponseMessage(final PromptParams.PromptResponseType state) {
        final Message msg = Message.obtain(this, MessageTypes.CHECK_WARNING_RESPONSE.ordinal());
        msg.obj = state;
        dispatchMessage(msg);
    }

    private void reportResponse(final PromptParams.PromptResponseType state) {
        // Only the response type is filled in; the second argument is always null here.
        final PromptErrorResponse response = new PromptErrorResponse(state, null);
        responder.onModelChanged(response);
    }

    /**
     * CERT_WARNING and CERT_SSL_ERROR get their own prompts; any other type, null included, gets
     * the strict prompt.
     */
    private void showDialogFor(final RequestType rType) {
        if (rType == RequestType.CERT_WARNING) {
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_WARNING_DIALOG.ordinal()));
        } else if (rType == RequestType.CERT_SSL_ERROR) {
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_SSL_ERROR_DIALOG.ordinal()));
        } else {
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_SSL_ERROR_DIALOG_STRICT.ordinal()));
        }
    }

    /**
     * Two-button prompt: positive reports USER_OK, negative USER_CANCEL.
     */
    private void buildSslErrorDialog() {
        dialog.setTitle(R.string.certSslErrordDialogTitle);
        dialog.setMessage(R.string.certSslErrordDialogMessage);
        dialog.setPositiveButton(R.string.certSslErrordDialogPositiveButton);
        dialog.setNegativeButton(R.string.certSslErrordDialogNegativeButton);
        dialog.show(new CertDialogListener(new WeakReference<>(dialog)), false);
        dialog.installKeyListener();
    }

    /**
     * Only a negative button is set, so a button click here can only report USER_CANCEL.
     */
    private void buildStrictSslErrorDialog() {
        dialog.setTitle(R.string.certSslStrictErrorDialogTitle);
        dialog.setMessage(R.string.certSslStrictErrorDialogMessage);
        dialog.setNegativeButton(R.string.certSslStrictErrorDialogNegativeButton);
        dialog.show(new CertDialogListener(new WeakReference<>(dialog)), false);
        dialog.installKeyListener();
    }


    /**
     * The only prompt with a neutral button, which opens the certificate details; its message is
     * the resource text formatted with the certificate host.
     */
    private void buildWarningDialog() {

        dialog.setTitle(R.string.CertificateWarningHeader);
        dialog.setMessage(String.format(context.getResources().getString(R.string.CertificateWarningMessage), certRequest.getHost()));

        dialog.setPositiveButton(R.string.CertificatePositiveButton);
        dialog.setNeutralButton(R.string.CertificateNeutralButton);
        dialog.setNegativeButton(R.string.Cancel);
        dialog.show(new CertDialogListener(new WeakReference<>(dialog)), false);
    }


    /**
     * Drops all pending messages and posted runnables, including a dialog build that has not run
     * yet, then dismisses the dialog and closes the details handler.
     */
    public void release() {
        removeCallbacksAndMessages(null);
        this.dialog.dismiss();
        detailHandler.close();
    }

    @Override
    public void handleMessage(Message msg) {
        MessageTypes type;
        // A null message is reported upstream as APPLICATION_ERROR_OCCURRED.
        if (msg == null) {
            AppLog.info(LOG_TAG, "msg is null");
            sendResponseMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }

        // msg.what must be an ordinal from 0 to 4; a larger value throws
        // ArrayIndexOutOfBoundsException.
        type = MessageTypes.values[msg.what];

        switch (type) {
            case SHOW_WARNING_DIALOG:
                // Dialog building is posted rather than run here, so it happens on the main looper
                // even if the message was dispatched from another thread.
                post(CertHandler.this::showWarningDialog);
                break;
            case SHOW_CERT_DETAIL_DIALOG:
                detailHandler.requestShowDetails();
                break;
            case CHECK_WARNING_RESPONSE:
                // A message without a state defaults to APPLICATION_ERROR_OCCURRED before it is
                // reported.
                PromptParams.PromptResponseType response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    response = (PromptParams.PromptResponseType) msg.obj;
                }
                reportResponse(response);
                break;
            case SHOW_SSL_ERROR_DIALOG:
                post(CertHandler.this::showSslErrorDialog);
                break;
            case SHOW_SSL_ERROR_DIALOG_STRICT:
                post(CertHandler.this::showStrictSslErrorDialog);
                break;
            default:
                AppLog.info(LOG_TAG, "Cannot run Message type:" + type);
                sendResponseMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

}
