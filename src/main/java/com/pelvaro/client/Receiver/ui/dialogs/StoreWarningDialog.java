/*
 * Shows a store warning with an OK button that dismisses and then runs the caller's confirm
 * action, and an optional Cancel button that only dismisses; outside touches do not close it.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class StoreWarningDialog extends BaseDialog{
    public StoreWarningDialog(Context context, LayoutInflater inflater) {
        super(context, inflater);

        setTitle(R.string.storeEdit_Warning_label);
        setIcon(R.mipmap.ic_error);
    }

    public void showWarning(int warningType, final Runnable onConfirm, final boolean showCancel){
        // Type 0 warns about several configured stores and type 1 about adding an HTTP store; any
        // other value keeps the constructor's generic title and sets no message.
        switch(warningType){
            case 0:
                setMessage(R.string.warning_multiple_config_stores);
                setTitle(R.string.warning_multiple_config_stores_title);
                break;
            case 1:
                setMessage(R.string.warning_http_store_addition);
                setTitle(R.string.security_warning);
                break;
        }
        setPositiveButton(com.pelvaro.clmsdk.R.string.strOk);
        if(showCancel) {
            setNegativeButton(com.pelvaro.clmsdk.R.string.strCancel);
        }

        // Passing false sets no dismiss handler, so no dismissal is turned into a negative click.
        show(new ButtonListener() {
            @Override
            public void onNegativeClick(final DialogInterface di, int which) {
                if(showCancel) {
                    // dismiss casts the context to Activity, so this dialogue needs an activity
                    // context.
                    dismiss();
                }
            }

            @Override
            public void onPositiveClick(DialogInterface di, int which) {
                dismiss();
                onConfirm.run();
            }

            @Override
            public void onNeutralClick(DialogInterface di, int which) {

            }

            @Override
            public void onClick(View view) {

            }
        }, false );
    }

}
