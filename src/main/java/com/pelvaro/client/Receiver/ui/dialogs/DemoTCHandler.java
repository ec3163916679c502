/*
 * Shows a terms-of-use dialog with agree and disagree buttons and reports the choice to its parent
 * listener as a DetailedPromptResponse with only the response type set. Nothing is shown on
 * construction: requestTcDialog dispatches SHOW_TC_DIALOG, which posts the dialog build to the
 * main looper. Agree reports USER_OK and disagree USER_CANCEL, both routed through CHECK_RESPONSE
 * before reaching the parent.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.DetailedPromptResponse;
import app.storeflow.TextParams;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;

public class DemoTCHandler extends Handler {
    /**
     * msg.what holds the ordinal: SHOW_TC_DIALOG is 0, CHECK_RESPONSE 1, ERROR_RESPONSE 2.
     */
    private enum MessageTypes {
        SHOW_TC_DIALOG(1),
        CHECK_RESPONSE(2),
        ERROR_RESPONSE(3);
        private static MessageTypes[] values = MessageTypes.values();

        MessageTypes(final int typeRef) {
        }
    }
    /**
     * Each click reports the choice before dismissing the dialog.
     */
    private class DemoTCDialogListener extends BaseDialog.WeakButtonListener {
        DemoTCDialogListener(WeakReference<BaseDialog> weak) {
            super(weak);
        }


        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            sendDisagree();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            sendAgree();
            dialog.dismiss();
        }

        private void sendAgree() {
            sendResponseMessage(PromptParams.PromptResponseType.USER_OK);
        }

        private void sendDisagree() {
            sendResponseMessage(PromptParams.PromptResponseType.USER_CANCEL);
        }
    }
    private static final String LOG_TAG = "DemoTCHandler";
    private final BaseDialog dialog;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Parent listener; when created by DemoHandler this is its callback, which decides whether the
     * form follows.
     */
    private final ModelListener responder;


    /**
     * Bound to the main looper of the given context; the dialog is created here but not shown
     * until requestTcDialog.
     */
    public DemoTCHandler(ViewContext<TextParams> aCtx) {
        super(aCtx.getContext().getMainLooper());

        this.context = aCtx.getContext();
        this.inflater = aCtx.getInflater();
        this.dialog = new BaseDialog(context, inflater);
        this.responder = aCtx.getParent();
    }

    /**
     * Handled immediately on the calling thread; only the dialog build is queued.
     */
    public void requestTcDialog() {
        dispatchMessage(Message.obtain(this, MessageTypes.SHOW_TC_DIALOG.ordinal()));
    }

    @Override
    public void handleMessage(Message msg) {
        MessageTypes type;

        if (msg == null) {
            AppLog.info(LOG_TAG, "msg is null");
            sendResponseMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }

        // msg.what must be from 0 to 2; a larger value throws ArrayIndexOutOfBoundsException.
        type = MessageTypes.values[msg.what];

        switch (type) {
            case SHOW_TC_DIALOG:
                post(this::showTcDialog);
                break;
            case CHECK_RESPONSE:
                PromptParams.PromptResponseType response = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    response = (PromptParams.PromptResponseType) msg.obj;
                }
                reportResponse(response);
                break;
            // ERROR_RESPONSE has no case of its own and lands here: it is logged and turned into
            // an APPLICATION_ERROR_OCCURRED response.
            default:
                AppLog.info(LOG_TAG, "Cannot run Message type:" + type);
                sendResponseMessage(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }

    private void showTcDialog() {
        buildTcDialog();
    }

    /**
     * Turns a state into a CHECK_RESPONSE message that is handled at once.
     */
    private void sendResponseMessage(final PromptParams.PromptResponseType state) {
        final Message msg = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal());
        msg.obj = state;
        dispatchMessage(msg);
    }

    private void reportResponse(final PromptParams.PromptResponseType state) {
        // Only the state is set; the other fields are null because this dialog collects no input.
        final DetailedPromptResponse response = new DetailedPromptResponse(state, null, null, null, null);
        responder.onModelChanged(response);
    }

    /**
     * Positive is agree and negative is disagree; title and message come from string resources.
     */
    private void buildTcDialog() {
        dialog.setTitle(R.string.DemoTCHeader);
        dialog.setMessage(R.string.DemoTermsOfUse);
        dialog.setPositiveButton(R.string.TCAgree);
        dialog.setNegativeButton(R.string.TCDisAgree);
        dialog.show(new DemoTCDialogListener(new WeakReference<BaseDialog>(dialog)), false);
    }


}
