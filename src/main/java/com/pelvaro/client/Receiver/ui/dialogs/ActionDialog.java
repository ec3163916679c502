/*
 * Shows a two-button confirmation dialogue built from string resource ids. The positive callback
 * runs on the affirmative button. The cancel callback runs on the negative button, and also on any
 * dismissal without a button press, because the dialogue is shown as cancellable and BaseDialog
 * routes such dismissals to the negative handler.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;

public class ActionDialog extends BaseDialog {
    public ActionDialog(Context context, LayoutInflater inflater) {
        super(context, inflater);
    }

    public void showDialog(int title, int message, int affirmativeButton, int negativeButton, Runnable action,
                           Runnable onCancel) {

        setTitle(title);
        setMessage(message);
        setPositiveButton(affirmativeButton);
        setNegativeButton(negativeButton);
        show(new ActionButtonListener(new WeakReference<BaseDialog>(this), action, onCancel), true);
    }

    private class ActionButtonListener extends WeakButtonListener {

        private final Runnable negativeAction;

        private final Runnable positiveAction;

        ActionButtonListener(WeakReference<BaseDialog> dialog, Runnable positiveAction, Runnable negativeAction) {
            super(dialog);
            this.positiveAction = positiveAction;
            this.negativeAction = negativeAction;
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            // The base call marks the button as pressed first, so the dismiss below does not make
            // BaseDialog fire the negative handler a second time; both callbacks must be non-null
            // since each is run directly.
            super.onNegativeClick(dialog, which);

            negativeAction.run();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            super.onPositiveClick(dialog, which);
            positiveAction.run();
            dialog.dismiss();
        }
    }
}
