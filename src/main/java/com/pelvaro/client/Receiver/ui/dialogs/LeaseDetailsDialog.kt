/*
 * Shows a lease-details message with an OK button and, when a confirm action is supplied, a
 * clean-leases button that runs it. ConfirmListener holds the dialog by weak reference and
 * dismisses it after either button.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import java.lang.ref.WeakReference

class LeaseDetailsDialog(
        context: Context,
        inflater: LayoutInflater
) :
        BaseDialog(context, inflater) {
    fun showLeaseDetails(message: String, onConfirmAction: Runnable?) {
        setTitle(R.string.leaseDetailsDlgTitle)
        setMessage(message)
        setPositiveButton(resources.getString(android.R.string.ok))
        // With a null action no negative button is set, so ConfirmListener's onNegativeClick has
        // no button to fire it.
        if (onConfirmAction != null) {
            setNegativeButton(R.string.cleanLeases)
        }

        show(ConfirmListener(WeakReference(this), onConfirmAction), false)
    }

    private class ConfirmListener(reference: WeakReference<BaseDialog?>?, private val onConfirmAction: Runnable?) : WeakButtonListener(reference) {
        override fun onNegativeClick(dialogInterface: DialogInterface, i: Int) {
            super.onNegativeClick(dialogInterface, i)
            // The action runs first and the dialog is dismissed afterwards.
            onConfirmAction?.run()
            dialogInterface.dismiss()
        }

        override fun onPositiveClick(dialogInterface: DialogInterface, i: Int) {
            super.onPositiveClick(dialogInterface, i)
            dialogInterface.dismiss()
        }


    }
}
