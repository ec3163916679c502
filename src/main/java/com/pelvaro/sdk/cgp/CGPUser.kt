package com.pelvaro.sdk.cgp

import java.io.IOException

/**
 * What the CGP session tells its user: the session's state changes and the gateway's tickets,
 * and it asks it for the transport's bytes (recvData reads from the lower socket into the SDK,
 * writeData writes the SDK's bytes to it).
 */
interface CGPUser {
    fun sessionAccepted()

    @Throws(IOException::class)
    fun sessionResumed()

    fun onClose()
    fun onEmptyReconnectCookie()
    fun onNewReliabilityTimeToLive(timeToLive: Int)
    fun onNewStaTicket(securityTicketData: ByteArray)
    fun onNullVSR(data: ByteArray)
    fun onVSR(data: ByteArray, clxmtpTime: Long)
    fun recvData(): Int
    fun writeData(data: ByteArray, off: Int, len: Int): Int
    fun secureLog(logLevel: Int, message: String?)
}
