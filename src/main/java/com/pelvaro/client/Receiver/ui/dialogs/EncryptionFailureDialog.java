/*
 * Tells the user that encryption failed and offers to delete the app's data, asking for
 * confirmation before doing so. show builds a dialog that cannot be cancelled and has only a
 * positive button. Its listener opens an ActionDialog on the current activity with yes and no
 * choices: yes clears all user data of the application through ActivityManager, and no does
 * nothing.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.lang.ref.WeakReference;

public class EncryptionFailureDialog
        extends BaseDialog
{
    public EncryptionFailureDialog(Context context, LayoutInflater inflater)
    {
        super(context, inflater);
    }

    public void show()
    {
        setTitle(R.string.encryption_unsuccessful_dialog_title);
        setMessage(R.string.encryption_unsuccessful_dialog_body_message);
        setPositiveButton(R.string.encryption_unsuccessful_dialog_delete_title);
        // With cancelling off and no negative button, the positive button is the only way to leave
        // this dialog.
        setCancelable(false);
        // The listener gets the dialog only through a weak reference.
        show(new ClearDataListener(new WeakReference<>(this)), false);
    }

    private class ClearDataListener
            extends BaseDialog.WeakButtonListener
    {
        ClearDataListener(WeakReference<BaseDialog> dialog)
        {
            super(dialog);
        }

        /**
         * getSystemService with "activity" returns the ActivityManager, and
         * clearApplicationUserData wipes this application's data. The current activity is read
         * when yes is pressed, so one must exist at that moment.
         */
        private static void clearAppData()
        {
            ((ActivityManager) CitrixApplication.getApplication().getCurrentActivity().getSystemService("activity")).clearApplicationUserData();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which)
        {
            // Runs the base handling first, then opens the confirmation dialog with the delete
            // title and message.
            super.onPositiveClick(dialog, which);
            new ActionDialog(CitrixApplication.getApplication().getCurrentActivity(), CitrixApplication.getApplication().getCurrentActivity().getLayoutInflater()).showDialog(R.string.encryption_unsuccessful_dialog_delete_title, R.string.encryption_unsuccessful_dialog_delete_message, com.pelvaro.clmsdk.R.string.DefaultYes, com.pelvaro.clmsdk.R.string.DefaultNo, new Runnable()
            {
                public void run()
                {
                    EncryptionFailureDialog.ClearDataListener.clearAppData();
                }
            }, new Runnable()
            {
                public void run()
                {
                    EncryptionFailureDialog.ClearDataListener.doNothing();
                }
            });
        }

        private static void doNothing()
        {
        }
    }
}
