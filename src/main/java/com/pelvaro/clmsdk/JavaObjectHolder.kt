package com.pelvaro.clmsdk

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

/**
 * The Java objects a lease request works with: file access to the lease folder and the client's
 * reply messenger, to which the results are sent.
 */
class JavaObjectHolder(val fileUtils: IFileUtils, private val replyTo: Messenger) {

    fun send(code: CLMService.MessageCodes, data: Bundle) {
        val message = Message.obtain(null, code.code)
        message.data = data
        try {
            replyTo.send(message)
        } catch (e: RemoteException) {
            SecureLogWrapper.e(TAG, "client is gone: ${e.message}")
        }
    }

    fun sendFailure(transactionId: String, errorCode: Int) {
        val data = Bundle()
        data.putString(CLMService.KEYS.CL_TRANSACTIONID.key, transactionId)
        data.putInt(CLMService.KEYS.CL_ERROR_CODE.key, errorCode)
        send(CLMService.MessageCodes.CL_LAUNCH_FAIL, data)
    }

    companion object {
        const val TAG = "JavaObjectHolder"
    }
}
