/*
 * Declares a handler contract in which every method has a do-nothing default that returns 0 or
 * false where a result is needed, so implementers override only the calls they use.
 */
package com.pelvaro.clmsdk

interface IConnectionLeaseHandler {
    fun handleValidateSessionResult(vsr: ByteArray, clxmtpTime: Long) {}
    fun cacheNativeJavaObjects(
            connectionLeaseHandler: ConnectionLeaseHandler,
            javaObjectHolder: JavaObjectHolder): Int {
        return 0
    }

    /**
     * The default false means the request is reported as not posted.
     */
    fun postRequest(
        enqueueRequest: EnqueueRequest,
        javaObjectHolder: JavaObjectHolder
    ): Boolean {
        return false
    }

    fun enqueueRequestInNative(enqueueRequest: EnqueueRequest): Int {
        return 0
    }

    fun cleanupOnExit() {}
    fun terminateSession() {}
    fun cancel(transactionId: String) {}
}
