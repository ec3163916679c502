/*
 * Builds a three-button AlertDialog, then reports which button was pressed, or a negative answer
 * when the dialog closes any other way. The setters load the title, message and captions into one
 * AlertDialog.Builder. show() creates the dialog, rebinds its buttons once it is shown so that
 * each click goes to a ButtonCallback, and installs a dismiss listener. Two synchronized flags,
 * buttonClicked and cancelled, are shared by the click callbacks, cancel() and that listener. They
 * decide whether a dismissal still has to be reported as negative.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.ref.WeakReference;

/**
 * Shows a dialog to note about the certs
 */
public class CertDialog {

    private static final String LOG_TAG = "BeaconRanger";

    /**
     * Set true by DefaultButtonCallback before a button dismisses the dialog, so the dismiss
     * listener knows the close was already reported; show() and cancel() reset it to false.
     */
    private boolean buttonClicked = false;

    /**
     * True from cancel() until the next show(); while it is set, the dismiss listener reports
     * nothing.
     */
    private boolean cancelled = false;

    /**
     * Each method gets the dialog and the AlertDialog button constant; onNegative is also used for
     * a dismissal without a click.
     */
    interface ButtonCallback {
        void onNegative(DialogInterface dialog, int which);

        void onPositive(DialogInterface dialog, int which);

        void onNeutral(DialogInterface dialog, int which);
    }

    /**
     * Used when show() is given null. It records the click through the parent and then closes the
     * dialog itself, because the rebound buttons no longer close it.
     */
    private class DismissingButtonListener extends DefaultButtonCallback {

        DismissingButtonListener(WeakReference<CertDialog> dialogRef) {
            super(dialogRef);
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            // The parent call sets buttonClicked before dismiss() runs, so the dismiss listener
            // does not report a second, negative answer.
            super.onNegative(dialog, which);
            dialog.dismiss();
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            super.onPositive(dialog, which);
            dialog.dismiss();
        }

        @Override
        public void onNeutral(DialogInterface dialog, int which) {
            super.onNeutral(dialog, which);
            dialog.dismiss();
        }
    }

    /**
     * Runs once the dialog is shown, when its buttons exist. Replacing each button's click
     * listener stops AlertDialog from closing on a click, so the callback decides when to dismiss.
     */
    private class ButtonBinder implements DialogInterface.OnShowListener {

        public void onShow(final DialogInterface di) {
            AlertDialog alertDialog = (AlertDialog)di;

            Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getButton may give null for a button that was not configured; that button is then
            // skipped.
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reads the outer callback field at click time, so it uses whatever show()
                        // last stored there.
                        callback.onPositive(di, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
            btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callback.onNegative(di, AlertDialog.BUTTON_NEGATIVE);
                    }
                });
            }
            btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callback.onNeutral(di, AlertDialog.BUTTON_NEUTRAL);
                    }
                });
            }
        }
    }

    /**
     * Logs the click and sets the parent's buttonClicked flag through a weak reference, which does
     * not keep the CertDialog alive. If the CertDialog has already been collected, only the log
     * happens. Subclasses call this before dismissing.
     */
    static class DefaultButtonCallback implements ButtonCallback {
        private final WeakReference<CertDialog> dialogRef;

        DefaultButtonCallback(WeakReference<CertDialog> dialogRef) {
            this.dialogRef = dialogRef;
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            Log.i(LOG_TAG, "Negative Button click");
            final CertDialog cd = dialogRef.get();
            if (cd != null) {
                cd.setButtonClicked(true);
            }
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            Log.i(LOG_TAG, "Positive Button click");
            final CertDialog cd = dialogRef.get();
            if (cd != null) {
                cd.setButtonClicked(true);
            }
        }

        @Override
        public void onNeutral(DialogInterface dialog, int which) {
            Log.i(LOG_TAG, "Neutral Button click");
            final CertDialog cd = dialogRef.get();
            if (cd != null) {
                cd.setButtonClicked(true);
            }
        }
    }

    final Context context;

    /**
     * Holds what the setters gave; each show() creates a new dialog from its current state.
     */
    private final AlertDialog.Builder builder;
    private Dialog dialog;
    /**
     * Never null after show(), because a null argument is replaced by a DismissingButtonListener.
     */
    private ButtonCallback callback;

    public CertDialog(Context context, LayoutInflater inflater) {
        builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        this.context = context;
        context.getResources();
    }

    /**
     * The flag accessors are synchronized so a value set on one thread, for example by cancel(),
     * is seen by the dismiss listener on the main thread.
     */
    private synchronized boolean isButtonClicked() {
        return buttonClicked;
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    private synchronized void setButtonClicked(boolean buttonClicked) {
        this.buttonClicked = buttonClicked;
    }

    private synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Closes the dialog
     */
    public void cancel() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Marks this close as the app's own; the dismiss listener runs later on the main thread,
        // sees the flag and reports no answer for it.
        setCancelled(true);
        setButtonClicked(false);
    }

    /**
     * Sets the dialog message
     */
    public void setMessage(String message) {
        builder.setMessage(message);
    }

    /**
     * Sets negative button caption
     */
    public void setNegativeButton(int caption) {
        // A null listener is enough, because ButtonBinder replaces the click handling once the
        // dialog is shown.
        builder.setNegativeButton(caption, null);
    }

    /**
     * Sets Neutral button caption
     */
    public void setNeutralButton(int caption) {
        builder.setNeutralButton(caption, null);
    }

    /**
     * Sets positive button caption
     */
    public void setPositiveButton(int caption) {
        builder.setPositiveButton(caption, null);
    }

    /**
     * Sets the title for the AlertDialog
     *
     * @param title a resource id for a string
     */
    public void setTitle(int title) {
        builder.setTitle(title);
    }

    /**
     * Creates and shows the alert dialog. The click listener is
     * intercepted and called with the proper button type.
     *
     * @param callback      a callback that will be notified of button clicks
     * @param cancelOutside allow the dialog to close if touched outside
     */
    void show(
            final ButtonCallback callback,
            final boolean cancelOutside
    ) {
        // Both flags are reset first, so a CertDialog shown again does not carry over a click or
        // cancel from the earlier dialog.
        setCancelled(false);
        setButtonClicked(false);

        if (builder == null) {
            return;
        }
        dialog = builder.create();
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(cancelOutside);
        dialog.setOnShowListener(new ButtonBinder());

        // Stored before any listener can fire; ButtonBinder and the dismiss listener read this
        // field, not the parameter.
        this.callback = callback;
        if (callback == null) {
            this.callback = new DismissingButtonListener(new WeakReference<>(this));
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Dismissed without a button press and without being cancelled (the back key, or
                // an outside touch where that can cancel): act as the negative button.
                if (!isButtonClicked() && !isCancelled() && CertDialog.this.callback != null) {
                    Log.i(LOG_TAG, "OnDissmis generates negative button effect");
                    CertDialog.this.callback.onNegative(dialog, AlertDialog.BUTTON_NEGATIVE);
                }
            }
        });
        WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Centers the dialog and clears FLAG_DIM_BEHIND, so the screen behind it is not dimmed.
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
        dialog.show();
    }
}
