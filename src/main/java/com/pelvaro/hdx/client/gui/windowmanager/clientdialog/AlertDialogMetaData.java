package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import android.content.DialogInterface;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Values the session dialogs take for a button: DialogInterface's positive, negative and neutral.
 */
public final class AlertDialogMetaData {
    private AlertDialogMetaData() {
    }

    @IntDef({DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogInterfaceConstants {
    }
}
