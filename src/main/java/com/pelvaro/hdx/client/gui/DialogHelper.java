/*
 * Builds and immediately shows AlertDialogs. The resource-id entry points resolve their strings
 * through the Context and pass them to showDialog, which adds a title, icon, button or cancel
 * listener only when one is supplied.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class DialogHelper {

    public static void showDialogWithRes(Context context, int title, int message,
            DialogInterface.OnClickListener positiveClickListener, int positiveId,
            DialogInterface.OnClickListener negativeClickListener, int negativeId,
            DialogInterface.OnCancelListener cancelListener, int icon) {

        // A title id of 0 means no title: null is passed, so showDialog skips setTitle. The
        // message id is always resolved.
        showDialog(context, title != 0 ? context.getString(title) : null, context.getString(message),
        // @formatter:off
            positiveClickListener, positiveId,
            negativeClickListener, negativeId,
            cancelListener, icon);
        // @formatter:on
    }

    public static void showDialog(Context context, String title, String message,
            DialogInterface.OnClickListener positiveClickListener, int positiveId,
            DialogInterface.OnClickListener negativeClickListener, int negativeId,
            DialogInterface.OnCancelListener cancelListener, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created from an unconfigured builder and then set up through its own
        // setters before show.
        AlertDialog dialog = builder.create();

        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        if (icon != 0) {
            dialog.setIcon(icon);
        }
        // A button is added only when its listener is non-null, so with a null listener its label
        // id is never resolved.
        if (positiveClickListener != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveId),
            // @formatter:off
                positiveClickListener);
            // @formatter:on
        }
        if (negativeClickListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeId),
            // @formatter:off
                negativeClickListener);
            // @formatter:on
        }
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        dialog.show();
    }

    public static void showMessageRes(Context context, int title, int message) {

        // The empty listener is still needed, because with a null listener showDialog would add no
        // dismiss button at all. Icon 0 means no icon is set.
        showDialogWithRes(context, title, message,
        // @formatter:off
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            }, R.string.dismissButtonText, null, 0, null, 0);
        // @formatter:on
    }

    /**
     * Unlike showMessageRes, both ids are resolved here with no zero check, so a title id of 0
     * does not mean no title.
     */
    public static void showMessageWithTitleRes(Context context, int titleId, int messageId) {
        showMessage(context, context.getString(titleId), context.getString(messageId));
    }

    public static void showMessage(Context context, String title, String message) {
        showDialog(context, title, message,
        // @formatter:off
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            }, R.string.dismissButtonText, null, 0, null, android.R.drawable.ic_dialog_alert);
        // @formatter:on
    }
}
