/*
 * Connects Kotlin callers to the cgpclxmtp native library. The override methods forward configure,
 * connect, send, recv, suspend, resume and destroy calls to external functions and return their
 * Int results unchanged. The other public methods pass events and data on to the CGPUser or
 * DataConsumer held since construction. The library is loaded in init, so every external call on
 * an instance comes after loading.
 */
package com.pelvaro.sdk.cgp.jni

import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import java.io.IOException

class CGPSDKNative(private val user:CGPUser,private val consumer: DataConsumer) : com.pelvaro.sdk.cgp.CGPSDKNative {
    init {
        // This must succeed before any external function can run, and a missing library makes the
        // constructor throw UnsatisfiedLinkError.
        System.loadLibrary("cgpclxmtp")
    }
    override fun configure(): Int {
        return CGPConfigure()
    }

    override fun connect(securityTicket: String?): Int {
        return CGPConnect(securityTicket)
    }

    fun connectionOpen(openStatus: Int) {
        // Only a status of 0 becomes true; any other value, such as 1 or -1, is reported as false.
        consumer.connectionOpenResponse(openStatus == 0)
    }

    fun consumeData(data: ByteArray) {
        // The whole array is handed on with offset 0 and length data.size, so an empty array gives
        // length 0.
        consumer.consumeData(data, 0, data.size)
    }

    override fun destroySession(): Int {
        return CGPDestroySession()
    }

    fun onClose() {
        user.onClose()
    }

    fun onEmptyReconnectCookie() {
        user.onEmptyReconnectCookie()
    }

    fun onNewReliabilityTimeToLive(timeToLive: Int) {
        user.onNewReliabilityTimeToLive(timeToLive)
    }

    fun onNewStaTicket(securityTicketData: ByteArray) {
        user.onNewStaTicket(securityTicketData)
    }

    fun onNullVSR(data: ByteArray) {
        user.onNullVSR(data)
    }

    fun onVSR(data: ByteArray,clxmtpTime:Long) {
        user.onVSR(data,clxmtpTime)
    }

    /**
     * off and len reach the native function as given, and its Int comes back without change.
     */
    override fun recv(data: ByteArray, off: Int, len: Int): Int {
        return CGPRecv(data, off, len)
    }

    fun recvData(): Int {
        return user.recvData()
    }

    override fun resume() {
        CGPResume()
    }

    override fun secureLog(logLevel: Int, message: String?) {
        user.secureLog(logLevel, message)
    }

    override fun send(data: ByteArray, off: Int, len: Int): Int {
        return CGPSend(data, off, len)
    }

    fun sessionAccept() {
        user.sessionAccepted()
    }

    /**
     * The annotation lets Java callers see an IOException thrown by user.sessionResumed as a
     * checked exception.
     */
    @Throws(IOException::class)
    fun sessionResumed() {
        user.sessionResumed()
    }

    override fun suspend() {
        CGPSuspend()
    }

    fun writeData(data: ByteArray): Int {
        // This works like consumeData, passing the full array from offset 0, but it also returns
        // the user's Int result.
        return user.writeData(data, 0, data.size)
    }

    override fun connect(correlationId: String, endpointPublicKey: String, gatewayConnectionTicket: ByteArray?): Int {
        return CGPConnect(correlationId, endpointPublicKey, gatewayConnectionTicket)
    }

    /**
     * The eleven arguments go to CGPCLXMTPConnect in declaration order, and most are Strings, so
     * reordering them would still compile but send values to the wrong slots.
     */
    override fun connect(clxmtpCLStr: String, clxmtpCLResourceLocationStr: String, clxmtpCLFolderStr: String,
                         clxmtpCorrelationIdStr: String, clxmtpCustomerIdStr: String, clxmtpPreferredZoneStr: String,
                         clxmtpTelemetryStr: String, clxmtpLaunchMode: Int, clxmtpHostType: Int, clxmtpTimeout: Int,
                         clxmtpNetworkTimeout: Int): Int {
        return CGPCLXMTPConnect(clxmtpCLStr, clxmtpCLResourceLocationStr, clxmtpCLFolderStr, clxmtpCorrelationIdStr,
                clxmtpCustomerIdStr, clxmtpPreferredZoneStr, clxmtpTelemetryStr, clxmtpLaunchMode, clxmtpHostType,
                clxmtpTimeout, clxmtpNetworkTimeout)
    }

    /**
     * These external functions are linked by name to the loaded library, so renaming them, the
     * class or the package can break that link at call time.
     */
    external fun CGPCLXMTPConnect(clxmtpCLStr: String, clmtpCLResourceLocationStr: String, clxmtpCLFolderStr: String,
                                  clxmtpCorrelationIdStr: String, clxmtpCustomerIdStr: String,
                                  clxmtpPreferredZoneStr: String, clxmtpTelemetryStr: String, clxmtpLaunchMode: Int,
                                  clxmtpHostType: Int, clxmtpTimeout: Int, clxmtpNetworkTimeout: Int): Int
    external fun CGPConfigure(): Int
    external fun CGPConnect(securityTicket: String?): Int
    external fun CGPConnect(correlationId: String, endpointPublicKey: String, gatewayConnectionTicket: ByteArray?): Int
    external fun CGPDestroySession(): Int
    external fun CGPRecv(data: ByteArray, off: Int, len: Int): Int
    external fun CGPResume()
    external fun CGPSend(data: ByteArray, off: Int, len: Int): Int
    external fun CGPSuspend()

}
