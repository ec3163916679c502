/*
 * Shows a non-cancelable progress popup with a message and one negative button whose click runs
 * the caller's cancel action and dismisses the popup. showLeaseProgress builds the content view,
 * then hands display to the current activity's UI thread through showWithCancel, which attaches a
 * CancelListener holding the dialog weakly.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLog
import java.lang.ref.WeakReference

class LeaseLaunchProgressDialog(context: Context, inflater: LayoutInflater) :
        BaseDialog(context, inflater) {
    private val tag = "LeaseLaunchProgressDialog"
    /**
     * Displays the lease progress popup for different actions
     *
     * @param message            text shown in the popup
     * @param negativeButtonId   string resource for the negative button
     * @param onCancel           action run when the user cancels
     */
    fun showLeaseProgress(message: String, negativeButtonId: Int, onCancel: Runnable) {
        setCancelable(false)
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent view; the message text goes into the view carrying the
        // appcompat message id inside this custom layout.
        val content: View = inflater.inflate(R.layout.lease_launch_progress_bar, null)
        val textView = content.findViewById<TextView>(androidx.appcompat.R.id.message)
        textView.text = message
        setView(content)
        setNegativeButton(negativeButtonId)
        // With no current activity the popup is never shown and onCancel never runs; the method
        // only logs an error.
        if (CitrixApplication.getApplication().getCurrentActivity() != null) {
            CitrixApplication.getApplication().getCurrentActivity().runOnUiThread(Runnable {
                showWithCancel(this@LeaseLaunchProgressDialog, onCancel)
            })
        } else {
            AppLog.error(tag, "Current activity is null.")
        }
    }

    private class CancelListener(
            reference: WeakReference<BaseDialog?>?,
            private val onCancelAction: Runnable
    ) : WeakButtonListener(reference) {
        override fun onNegativeClick(dialogInterface: DialogInterface, i: Int) {
            super.onNegativeClick(dialogInterface, i)
            // The cancel action runs first, then the dialog is dismissed.
            onCancelAction.run() // notify registered listener
            dialogInterface.dismiss()
        }
    }

    companion object {
        private fun showWithCancel(dialog: LeaseLaunchProgressDialog, onCancelAction: Runnable) {
            dialog.show(CancelListener(WeakReference(dialog), onCancelAction), false)
        }
    }
}
