/*
 * Shows a modal error dialog for a failed lease or session launch, built from a format string, the
 * error's code and a transaction id. showLeaseError picks one of two format strings by error type:
 * a generic launch-failed text, or a lease text that also inserts a per-type explanation resource.
 * showSessionLaunchFailed fills the generic text with a code string supplied by the caller. Every
 * public path ends in showErrorMessage, which builds the view, adds an OK button and shows the
 * dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType

class LeaseLaunchErrorDialog(context: Context, inflater: LayoutInflater) : BaseDialog(context, inflater) {

    /**
     * Shared by all paths: the title is always the session launch error string, whatever the error
     * type.
     */
    private fun showErrorMessage(errString: String) {
        setTitle(R.string.SESSION_LAUNCH_ERROR)

        // Inflated with no parent; the view only reaches the dialog through setView below.
        val view = LayoutInflater.from(context).inflate(R.layout.lease_launch_error_dialog, null)
        val msg = view.findViewById<View>(R.id.message) as TextView
        msg.text = errString
        // Selectable text lets the user copy the message, including the transaction id.
        msg.setTextIsSelectable(true)
        setView(view)
        setPositiveButton(resources.getString(android.R.string.ok))
        show(true)
    }

    private fun showLaunchFailed(errorType: LeaseLaunchErrorType, transactionId: String) {
        val errFormatString = resources.getString(R.string.session_launch_failed)
        // The code is passed as a string, then the transaction id, so the format needs two
        // placeholders in that order; code 5 and id "t1" give the arguments ("5", "t1").
        val errString = String.format(errFormatString, errorType.code.toString(), transactionId)
        showErrorMessage(errString)
    }

    private fun showLeaseErrorWithMessage(errorType: LeaseLaunchErrorType, transactionId: String, resourceId: Int) {
        val errFormatString = resources.getString(R.string.lease_launch_failed_with_error_message)
        // Argument order differs from showLaunchFailed: resolved explanation text first, then the
        // code as-is (not converted to a string), then the transaction id.
        val errString = String.format(errFormatString, resources.getString(resourceId), errorType.code, transactionId)
        showErrorMessage(errString)
    }

    fun showLeaseError(errorType: LeaseLaunchErrorType, transactionId: String) {

        // A type not listed here falls to else and is reported with LEASE_ERROR_CODE_INVALID's
        // code, so the user sees that code rather than the original one.
        when (errorType) {
            // These types get only the generic text with their own code, no explanation.
            LeaseLaunchErrorType.CLMSERVICE_CRASH,
            LeaseLaunchErrorType.CLMSERVICE_BIND_FAILED,
            LeaseLaunchErrorType.CLMSERVICE_ERROR_PARAMETER_MISSED_FROM_MSG,
            LeaseLaunchErrorType.CLMSERVICE_ERROR_MSG_CODE_MISMATCH,
            LeaseLaunchErrorType.INITIALIZATION_FAIL,
            LeaseLaunchErrorType.CLIENT_ERROR_CGP_INIT_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_CGP_NETWORK_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_INVALID_ICA_FILE,
            LeaseLaunchErrorType.CLIENT_ERROR_CLXMTP_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_LEASEFILE_VERSION_MISMATCH,
            LeaseLaunchErrorType.CLIENT_ERROR_CLIENT_SIGNATURE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_CLISPUBKEYFILE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_PUBKEYFILE_EMPTY,
            LeaseLaunchErrorType.CLIENT_ERROR_CLIS_SIGNATURE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_ROTPUBKEYFILE_NOTFOUND,
            LeaseLaunchErrorType.CLIENT_ERROR_CLIS_SIGNATUREVALIDATION_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_ROT_SIGNATUREVALIDATION_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_SIGNATUREVALIDATION_FAILED,
            LeaseLaunchErrorType.CLIENT_ERROR_DECRYPTION_FAILED -> showLaunchFailed(errorType, transactionId)

            // From here each type has its own explanation resource, placed ahead of the code and
            // transaction id.
            LeaseLaunchErrorType.CLIENT_ERROR_NO_LEASEFILE_PRESENT -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3000)
            LeaseLaunchErrorType.CLIENT_ERROR_COULD_NOT_READ_LEASEFILE -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3002)
            LeaseLaunchErrorType.CLIENT_ERROR_NO_ZONEFOUND -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3003)
            LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONDETAIL_MISSING -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3004)
            LeaseLaunchErrorType.CLIENT_ERROR_ICAFILE_EMPTY -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3005)
            LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONLEASE_EXPIRED -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3006)
            LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONLEASE_INVALID -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3007)
            LeaseLaunchErrorType.CLIENT_ERROR_NO_VSR -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3008)
            LeaseLaunchErrorType.CLIENT_ERROR_VSR_INVALID -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3009)
            LeaseLaunchErrorType.CLIENT_ERROR_PARAMETER_MISSING -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3010)

            LeaseLaunchErrorType.CLIENT_ERROR_LEASEVALIDATION_FAILED -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3020)
            LeaseLaunchErrorType.CLIENT_ERROR_RUNOUTOF_HOST_INALLZONE -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3021)
            LeaseLaunchErrorType.CLIENT_ERROR_VSR_DENY_FOR_OTHER_REASON -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3022)
            LeaseLaunchErrorType.CLIENT_ERROR_ENDPOINT_TIMEOUT -> showLeaseErrorWithMessage(errorType, transactionId, R.string.lease_error_message_3023)
            else -> showLaunchFailed(LeaseLaunchErrorType.LEASE_ERROR_CODE_INVALID, transactionId)
        }
    }

    /**
     * Uses the same format as showLaunchFailed, so the same code and id give the same text;
     * errorCode is inserted unchanged.
     */
    fun showSessionLaunchFailed(transactionId: String, errorCode: String) {
        val errFormatString = resources.getString(R.string.session_launch_failed)
        val errString = String.format(errFormatString, errorCode, transactionId)
        showErrorMessage(errString)
    }

}
