/*
 * Shows a radio-button dialog for one store's device-storage access level, preselects the button
 * matching the stored cdmAccess value, and on OK reports and persists the chosen level. The base
 * controller drives it: createView inflates the layout, onViewCreated sets the initial state,
 * configureButtons wires OK and Cancel, and configureTitle sets the heading. The store URL and two
 * no-op callbacks go to the base constructor.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.pelvaro.client.Receiver.repository.cst.CSTProviderHelper
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import com.pelvaro.client.Receiver.ui.fragments.preferences.CSTSettingsFragment
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import storedialogs.TouchInputController
import callback.UpdateDBCallback
import callback.UpdateVDCallback

class CdmAccessDialog(
        private val storeCdmData: CSTStoreListData,
        val context: Context,
        private val updateUICallback: CSTSettingsFragment.UpdateUICallback,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : TouchInputController(
        storeCdmData.storeUrl,
        true,
        context,
        UpdateDBCallback {touchWhileObscured -> Unit },
        UpdateVDCallback {  },
) {

    // Returns null when no inflater is given.
    override fun createView(inflater: LayoutInflater?): View? {
        return inflater?.inflate(R.layout.cdm_preferences, null)
    }

    override fun onViewCreated(dialogView: View, activity: Activity?) {
        super.onViewCreated(dialogView, activity)
        val removePermanentlyCheckBox =
                dialogView.findViewById<AppCompatCheckBox>(R.id.doNotAskAgainCheckBox)
        // The layout's do-not-ask-again checkbox is hidden in this dialog.
        removePermanentlyCheckBox.visibility = View.GONE

        val cdmPermissionList= dialogView.findViewById<TextView>(R.id.btnAskEverytime)
        cdmPermissionList.visibility = View.VISIBLE

        // 0: no access, 1: full access, 2: read only, anything else: ask each time
        val rbToUse = when (storeCdmData.cdmAccess) {
            0 -> R.id.btnNoAccess
            1 -> R.id.btnFullAccess
            2 -> R.id.btnReadAccess
            else -> R.id.btnAskEverytime
        }
        // For example, a cdmAccess of 2 checks btnReadAccess, while 7 or -1 falls through to
        // btnAskEverytime.
        dialogView.findViewById<RadioButton>(rbToUse).isChecked = true
    }

    override fun configureButtons(dialog: AlertDialog) {
        // Not cancelable, so the back key and outside taps do not close it.
        dialog.setCancelable(false)
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, context.getString(R.string.strOk)) { dialog, which ->
            onPositiveClick(this,dialog,which)
        }

        dialog.setButton( DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.strCancel)) { dialog, which ->
            onNegativeClick(this,dialog,which)
        }
    }
    // Notifies the UI callback first, then writes the same selectedAccess under the "CdmAccess"
    // key through CSTProviderHelper on ioDispatcher, and then dismisses the base dialog held by
    // dialogInstance rather than the click's DialogInterface argument.
    private fun onPositiveClick(dialogInstance:CdmAccessDialog,dialog: DialogInterface, which: Int) {
        dialogInstance.updateUICallback.onAccessChanged(selectedAccess)
        CSTProviderHelper.updateCSTValue(
            context,
            storeCdmData,
            "CdmAccess",
            selectedAccess, ioDispatcher)
        dialogInstance.dialog.dismiss()
    }

    // Cancel closes the dialog without notifying the callback or writing any value.
    private fun onNegativeClick(dialogInstance:CdmAccessDialog,dialog: DialogInterface, which: Int) {
        dialogInstance.dialog.dismiss()
    }

    override fun configureTitle(dialog: AlertDialog?) {
        dialog?.setTitle(R.string.deviceStorage)
    }
}
