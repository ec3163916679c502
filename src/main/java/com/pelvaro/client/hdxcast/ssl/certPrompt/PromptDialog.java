/*
 * Wraps an AlertDialog.Builder: callers set a title, a message and three button labels, then show
 * builds a fresh dialog and routes clicks to a ButtonCallback. Button click listeners are replaced
 * once the dialog is shown, so a click does not close the dialog by itself; the callback decides,
 * and the dismissing callback used when none is given closes it after each click. Two synchronized
 * flags, buttonClicked and dismissed, let the dismiss listener tell a back key or outside touch
 * from a click or a programmatic close, reporting only the first as a negative answer.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.ref.WeakReference;

public class PromptDialog {
    /**
     * Each method gets the DialogInterface and the matching BUTTON_ constant; an implementation
     * must close the dialog itself if it wants it closed.
     */
    interface ButtonCallback {
        void onNegative(DialogInterface dialog, int which);
        void onPositive(DialogInterface dialog, int which);
        void onNeutral(DialogInterface dialog, int which);
    }

    /**
     * Holds the PromptDialog weakly and only records that a button was clicked; if that
     * PromptDialog has already been collected, the click is not recorded.
     */
    static class DefaultButtonCallback implements ButtonCallback {
        private final WeakReference<PromptDialog> dialogRef;

        DefaultButtonCallback(WeakReference<PromptDialog> dialogRef) {
            this.dialogRef = dialogRef;
        }

        public void onNegative(DialogInterface dialog, int which) {
            Log.i("HubScreen","Negative Button click");
            PromptDialog dialogObj = dialogRef.get();
            if (dialogObj != null) {
                dialogObj.setButtonClicked(true);
            }
        }

        public void onPositive(DialogInterface dialog, int which) {
            Log.i("HubScreen","Positive Button click");
            PromptDialog dialogObj = dialogRef.get();
            if (dialogObj != null) {
                dialogObj.setButtonClicked(true);
            }
        }

        public void onNeutral(DialogInterface dialog, int which) {
            Log.i("HubScreen","Neutral Button click");
            PromptDialog dialogObj = dialogRef.get();
            if (dialogObj != null) {
                dialogObj.setButtonClicked(true);
            }
        }
    }

    /**
     * Used by show when it is given a null callback: records the click, then closes the dialog.
     */
    private class DismissingButtonCallback extends DefaultButtonCallback {
        DismissingButtonCallback(WeakReference<PromptDialog> dialogRef) {
            super(dialogRef);
        }

        @Override
        public void onNegative(DialogInterface dialog, int which) {
            super.onNegative(dialog, which);
            dialog.dismiss();
        }

        @Override
        public void onPositive(DialogInterface dialog, int which) {
            super.onPositive(dialog, which);
            dialog.dismiss();
        }

        public void onNeutral(DialogInterface dialog, int which) {
            super.onNeutral(dialog, which);
            dialog.dismiss();
        }
    }

    /**
     * Set by any button callback and reset by show and dismissDialog; the dismiss listener skips
     * its negative report while it is true.
     */
    private boolean buttonClicked = false;
    /**
     * True after dismissDialog so a programmatic close is not reported as a cancel; show clears
     * it.
     */
    private boolean dismissed = false;
    private Dialog dialog;
    /**
     * Read by the button listeners and the dismiss listener at event time, so it must be set
     * before the dialog is shown.
     */
    private ButtonCallback callback;
    private final AlertDialog.Builder builder;
    final Context context;

    public PromptDialog(Context context, LayoutInflater inflater) {
        super();
        this.builder = new AlertDialog.Builder(context, 5);
        this.context = context;
        Resources resources = context.getResources();
    }





    /**
     * AlertDialog closes itself after a button's builder listener runs; setting View listeners on
     * the buttons after show replaces that handling, so only the callback closes the dialog.
     * getButton returns null for a button that was never set, hence the checks.
     */
    private class ButtonBinder implements DialogInterface.OnShowListener {
        @Override
        public void onShow(final DialogInterface dialogInterface) {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null)
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PromptDialog.this.callback.onPositive(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null)
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PromptDialog.this.callback.onNegative(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null)
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        PromptDialog.this.callback.onNeutral(dialogInterface, DialogInterface.BUTTON_NEUTRAL);
                    }
                });
        }

    }

    /**
     * Synchronized because the flags are written from click and dismiss handlers on the main
     * thread and from dismissDialog, which may run on another thread.
     */
    private synchronized boolean isButtonClicked() {
        return buttonClicked;
    }

    private synchronized boolean isDismissed() {
        return dismissed;
    }

    private synchronized void setButtonClicked(boolean clickStatus) {
        this.buttonClicked = clickStatus;
    }

    private synchronized void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    /**
     * Closes only a showing dialog, yet always marks it dismissed, so a dismiss listener that runs
     * after this call stays silent; the clicked flag is cleared for the next show.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        setDismissed(true);
        setButtonClicked(false);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    public void setNegativeButton(int resId) {
        builder.setNegativeButton(resId, null);
    }

    public void setNeutralButton(int resId) {
        builder.setNeutralButton(resId, null);
    }

    public void setPositiveButton(int resId) {
        builder.setPositiveButton(resId, null);
    }

    public void setTitle(int resId) {
        builder.setTitle(resId);
    }

    /**
     * Flags are reset first so a dialog shown again starts with no click and no dismissal
     * recorded. Each call creates a new Dialog from the builder, replacing the reference kept for
     * dismissDialog.
     */
    void show(ButtonCallback buttonCallback, boolean canceledOnTouchOutside) {
        setDismissed(false);
        setButtonClicked(false);
        if (builder == null) {
            return;
        }
        dialog = builder.create();
        final DialogInterface dialogInterface = dialog;
        if (dialogInterface == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnShowListener(new ButtonBinder());
        // A null callback falls back to one that closes the dialog after recording the click.
        callback = buttonCallback;
        if (buttonCallback == null) {
            callback = new DismissingButtonCallback(new WeakReference<>(this));
        }

        // A dismissal without a click (the back key, or an outside touch where that can cancel) is
        // reported as a negative answer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dm)
            {
                if (!isButtonClicked() && !isDismissed() && callback != null) {
                    Log.i("HubScreen","OnDissmis generates negative button effect");
                    callback.onNegative(dm, DialogInterface.BUTTON_NEGATIVE);
                }

            }
       });

        // Centres the window and clears FLAG_DIM_BEHIND so the content behind the dialog is not
        // darkened.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);

        // Showing comes last so ButtonBinder and the dismiss listener are both in place when the
        // buttons first appear.
        dialog.show();
    }
}
