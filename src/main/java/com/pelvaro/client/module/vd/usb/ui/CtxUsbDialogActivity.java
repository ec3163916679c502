/*
 * Shows a one-button alert dialog whose title and message come from the starting Intent, then
 * releases a thread waiting on the session's monitor client once the user answers. The session id
 * extra selects the CtxUsbMonitorClient from the repository. Pressing the positive button and
 * cancelling the dialog both dismiss it, call notify on that client's DIALOG_SYNC_OBJECT and
 * finish the activity. If no client is found, only the notify is skipped.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import app.resources.ResourceIdTable;

/**
 * Activity used in CTX USB for Dialog.
 */
public class CtxUsbDialogActivity extends AppCompatActivity {
    /**
     * Intent extra keys; callers must put the title, message and session id under these names for
     * the dialog to show them.
     */
    public static final String TITLE = "Title";
    public static final String MESSAGE = "Message";
    public static final String USB_CLIENT_MONITOR_SESSIONID = "ClientMonitorSessionId";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent usbDialogActivityIntent = getIntent();
        String usbDialogTitle = usbDialogActivityIntent.getStringExtra(TITLE);
        String usbDialogMessage = usbDialogActivityIntent.getStringExtra(MESSAGE);
        final String usbMonitorClientSession = usbDialogActivityIntent.getStringExtra(USB_CLIENT_MONITOR_SESSIONID);
        // Load the Client Monitor Object associated, based on session Id
        final CtxUsbMonitorClient usbMonitorClient = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(usbMonitorClientSession);
        androidx.appcompat.app.AlertDialog.Builder usbAlertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, ResourceIdTable.extraResourceIdC);
        usbAlertDialogBuilder.setTitle(usbDialogTitle);
        usbAlertDialogBuilder.setMessage(usbDialogMessage);
        usbAlertDialogBuilder.setPositiveButton(R.string.resourceIdLowerC,(dialog, which) -> {
            dialog.dismiss();
            if (usbMonitorClient != null){
                // notify needs the object's monitor, hence the synchronized block; it wakes at
                // most one thread waiting on DIALOG_SYNC_OBJECT.
                synchronized (usbMonitorClient.DIALOG_SYNC_OBJECT) {
                    usbMonitorClient.DIALOG_SYNC_OBJECT.notify();
                }
            }
            finish();
        });
        // Cancelling without the button runs the same release path, so a waiting thread is not
        // left blocked.
        usbAlertDialogBuilder.setOnCancelListener(dialog -> {
                    dialog.dismiss();
                    if (usbMonitorClient != null){
                        synchronized (usbMonitorClient.DIALOG_SYNC_OBJECT) {
                            usbMonitorClient.DIALOG_SYNC_OBJECT.notify();
                        }
                    }
                    finish();
                });
        usbAlertDialogBuilder.create().show();
    }
}
