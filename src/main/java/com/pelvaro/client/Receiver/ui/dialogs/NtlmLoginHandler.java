/*
 * Builds and shows a modal sign-in dialog for a ViewContext and reports the user's choice to the
 * context's parent listener as a HintedPromptResponse. The constructor takes the dialog, the
 * listener and a handler on the context's main looper, then posts show. This makes inflation and
 * display happen on the main thread whatever thread constructs the handler. Button presses go
 * through LoginListener, which holds the dialog only weakly: OK sends USER_OK with the typed
 * fields, and Cancel sends USER_CANCEL with nulls. release clears posted work and then posts the
 * dismissal on the same handler.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;

import java.lang.ref.WeakReference;

import app.storeflow.HintedPromptResponse;
import app.storeflow.ValueParams;
import app.storeflow.ViewContext;

/**
 * Shows NtlmLoginPrompt's dialog on the main thread: the request's value is the message (the host
 * asking), the user name goes back as the response's prompt and the password as its hint.
 */
public class NtlmLoginHandler {
    private final BaseDialog dialog;
    private final ModelListener<HintedPromptResponse> callback;
    private final Handler mainHandler;
    private View content;

    @SuppressWarnings("unchecked")
    public NtlmLoginHandler(ViewContext<ValueParams> viewContext) {
        dialog = new BaseDialog(viewContext.getContext(), viewContext.getInflater());
        // Unchecked: the parent is taken to accept HintedPromptResponse. A listener of another
        // type shows up only when a response is delivered.
        callback = viewContext.getParent();
        mainHandler = new Handler(viewContext.getContext().getMainLooper());
        // The message is read now, on the constructing thread; a context without a model shows an
        // empty message line.
        String message = viewContext.getModel() != null ? viewContext.getModel().getValue() : null;
        mainHandler.post(() -> show(viewContext, message));
    }

    private void show(ViewContext<ValueParams> viewContext, String message) {
        content = viewContext.getInflater().inflate(R.layout.ntlm_login, null);
        ((TextView) content.findViewById(R.id.ntlm_message)).setText(message);
        dialog.setTitle(R.string.ntlm_login_title);
        dialog.setView(content);
        dialog.setPositiveButton(R.string.LoginButton);
        dialog.setNegativeButton(R.string.Cancel);
        // Not cancelable, so back presses and outside taps cannot close it. It closes only through
        // a button or release.
        dialog.setCancelable(false);
        dialog.show(new LoginListener(new WeakReference<>(dialog)), false);
    }

    /**
     * Drops a dialog not shown yet and closes a shown one.
     */
    public void release() {
        // The null token removes every pending callback and message on this handler, including a
        // show that has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.post(dialog::dismiss);
    }

    private class LoginListener extends BaseDialog.WeakButtonListener {
        LoginListener(WeakReference<BaseDialog> dialog) {
            super(dialog);
        }

        @Override
        public void onPositiveClick(DialogInterface di, int which) {
            super.onPositiveClick(di, which);
            // content is set in show, which runs before any button exists, so it holds the
            // inflated layout here.
            String user = ((EditText) content.findViewById(R.id.ntlm_username)).getText().toString();
            String password = ((EditText) content.findViewById(R.id.ntlm_password)).getText().toString();
            callback.onModelChanged(new HintedPromptResponse(PromptParams.PromptResponseType.USER_OK, null, user, password));
        }

        @Override
        public void onNegativeClick(DialogInterface di, int which) {
            super.onNegativeClick(di, which);
            callback.onModelChanged(new HintedPromptResponse(PromptParams.PromptResponseType.USER_CANCEL, null, null, null));
        }
    }
}
