package com.pelvaro.sdk.cgp

/**
 * The CGP (session reliability) SDK's session: configured, connected through a gateway with a
 * security ticket (or a connection lease), then carrying the ICA stream; suspended and resumed
 * while the transport reconnects. The native library implements it (jni.CGPSDKNative).
 * Functions return the SDK's status, 0 on success, or a byte count.
 */
interface CGPSDKNative {
    fun configure(): Int
    fun connect(securityTicket: String?): Int
    fun connect(correlationId: String, endpointPublicKey: String, gatewayConnectionTicket: ByteArray?): Int
    fun connect(clxmtpCLStr: String, clxmtpCLResourceLocationStr: String, clxmtpCLFolderStr: String,
                clxmtpCorrelationIdStr: String, clxmtpCustomerIdStr: String, clxmtpPreferredZoneStr: String,
                clxmtpTelemetryStr: String, clxmtpLaunchMode: Int, clxmtpHostType: Int, clxmtpTimeout: Int,
                clxmtpNetworkTimeout: Int): Int
    fun destroySession(): Int
    fun send(data: ByteArray, off: Int, len: Int): Int
    fun recv(data: ByteArray, off: Int, len: Int): Int
    fun suspend()
    fun resume()
    fun secureLog(logLevel: Int, message: String?)
}
