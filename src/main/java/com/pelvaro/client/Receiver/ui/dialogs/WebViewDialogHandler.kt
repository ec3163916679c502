/*
 * Shows a one-button lock or unlock dialog whose message is the model's label, and reports the
 * user's choice to the request's parent listener. Construction dispatches a show message at once,
 * and handleMessage posts the actual display to the main looper. Pressing the negative button
 * sends USER_OK back through handleMessage as a check response, which the controller receives as
 * an ErrorPromptResponse. Call release when done to drop queued work and dismiss the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import app.storeflow.ErrorPromptResponse
import app.storeflow.LabelHolder
import app.storeflow.ViewContext
import com.pelvaro.client.Receiver.contracts.ModelListener
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import java.lang.ref.WeakReference

class WebViewDialogHandler (request: ViewContext<LabelHolder>, private val requestType: RequestType) :
    Handler(request.context.mainLooper) {
    private val promptRequest: ViewContext<LabelHolder> = request
    private val context: Context = promptRequest.context
    private val tag = "WebViewDialogHandler"
    private val url: String = promptRequest.getModel().label
    private val dialog = BaseDialog(context, promptRequest.getInflater())
    /**
     * The request's parent must implement ModelListener, or this cast throws during construction.
     */
    private val controller: ModelListener<ErrorPromptResponse> =request.parent as ModelListener<ErrorPromptResponse>

    init {
        // Runs after the property initializers above, because Kotlin executes them in source
        // order, so dialog, url and controller are already set. Any request type other than the
        // two dialog types shows nothing.
        scheduleDialog(requestType)
    }

    /**
     * Messages are identified by ordinal, not by this type number: CHECK_RESPONSE is sent as what
     * = 0 even though its type is 1.
     */
    private enum class MessageTypes(private val type: Int) {
        CHECK_RESPONSE(1),
        SHOW_LOCK_DIALOG(2),
        SHOW_UNLOCK_DIALOG(3),
        ERROR_RESPONSE(4);
    }

    /**
     * Shows the lock or unlock dialog, or passes the response carried in [msg] to the controller.
     * @param msg message passed from the prompt handling class.
     */
    override fun handleMessage(msg: Message) {
        // msg.what must be an ordinal from 0 to 3; any other value throws an index exception here.
        val type = MessageTypes.values()[msg.what]
        val methodName = "Handle Message:$type"
        AppLog.info(tag, methodName)
        // This default is delivered when a response message carries no obj.
        var response = PromptResponseType.APPLICATION_ERROR_OCCURRED
        when (type) {
            // Display is posted, so it runs later on the main looper, even when this message was
            // dispatched synchronously from the constructor.
            MessageTypes.SHOW_LOCK_DIALOG -> post { displayLockDialog(url) }
            MessageTypes.SHOW_UNLOCK_DIALOG -> post { displayUnlockDialog(url) }
            MessageTypes.CHECK_RESPONSE -> {
                msg.obj?.also {
                    response = it as PromptResponseType
                }
                deliverCheckResponse(response)
            }
            MessageTypes.ERROR_RESPONSE -> {
                msg.obj?.also {
                    response = it as PromptResponseType
                }
                deliverErrorResponse(response)
            }
        }
    }

    private fun deliverErrorResponse(type: PromptResponseType) {
        val response = ErrorPromptResponse(type, null)
        controller.onModelChanged(response)
    }

    private fun sendUserOk() {
        sendResponse(PromptResponseType.USER_OK)
    }

    private fun deliverCheckResponse(type: PromptResponseType) {
        // Don't send an error exception for no errors
        val response = ErrorPromptResponse(type, null)
        controller.onModelChanged(response)

    }
    private fun sendResponse(responseType:PromptResponseType ) {
        val msg: Message = Message.obtain(this, MessageTypes.CHECK_RESPONSE.ordinal)
        msg.obj = responseType
        // dispatchMessage handles the message at once on the calling thread instead of queuing it,
        // so the controller is notified before the dialog is dismissed.
        dispatchMessage(msg)
    }

    private fun scheduleDialog(type: RequestType) {
        if(type == RequestType.UNLOCK_DIALOG){
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_UNLOCK_DIALOG.ordinal));
        }else if(type == RequestType.LOCK_DIALOG){
            dispatchMessage(Message.obtain(this, MessageTypes.SHOW_LOCK_DIALOG.ordinal));
        }
    }

    /**
     * Notifies the listener that user wants to dismiss the dialog.
     */
    private inner class WebViewDismissListener(dialogRef: WeakReference<BaseDialog>):
        BaseDialog.WeakButtonListener(dialogRef) {
        override fun onNegativeClick(dialog: DialogInterface, which: Int) {
            super.onNegativeClick(dialog, which)
            // Closing the dialog reports USER_OK to the controller first, then dismisses.
            sendUserOk()
            dialog.dismiss()
        }
    }

    private fun displayLockDialog(url: String) {
        dialog.setTitle(R.string.webview_lock_dialog_title)
        dialog.setMessage(url)
        dialog.setNegativeButton(R.string.webview_dialog_close)
        // The listener holds the dialog only through a weak reference, so it does not keep the
        // dialog alive by itself.
        dialog.show(WebViewDismissListener(WeakReference(dialog)), false)
        dialog.installKeyListener()
    }

    private fun displayUnlockDialog(url: String) {
        dialog.setTitle(R.string.webview_unlock_dialog_title)
        dialog.setMessage(url)
        dialog.setNegativeButton(R.string.webview_dialog_close)
        // Identical to the lock dialog except for the title resource.
        dialog.show(WebViewDismissListener(WeakReference(dialog)), false)
        dialog.installKeyListener()
    }

    fun release() {
        // Passing null removes every pending callback and message for this handler, including a
        // posted dialog display that has not run yet.
        this.removeCallbacksAndMessages(null)
        dialog.dismiss()
    }
}
