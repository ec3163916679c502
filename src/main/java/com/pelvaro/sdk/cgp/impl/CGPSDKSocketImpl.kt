/*
 * Runs a native CGP session over a socket that is already open. startSocket takes the lower
 * socket's streams, has the factory build a CGPSDKNative with this object as both user and data
 * consumer, configures it and calls connect with either the clxmtp settings or the security
 * ticket. Incoming bytes go from the lower input stream into inputBuffer and then to
 * cgpSdkNative.recv, which calls back into this object (sessionAccepted, connectionOpenResponse,
 * onVSR and others) to set the connected and tcpSvcConnected flags or to report to cgpEvent.
 * Outgoing bytes arrive through writeData and go straight to the lower output stream. startSocket
 * must run before recvData, writeData or stopSocket, because those use the lateinit fields it
 * sets.
 */
package com.pelvaro.sdk.cgp.impl

import display.AppLogger

import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.CGPSDKNative
import com.pelvaro.sdk.cgp.CGPSDKSocket
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import com.pelvaro.sdk.cgp.`enum`.ErrorCode
import com.pelvaro.sdk.cgp.`enum`.LogLevel
import com.pelvaro.sdk.cgp.exception.CGPException
import com.pelvaro.sdk.cgp.factory.CGPAbstractFactory

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket

class CGPSDKSocketImpl : Socket, CGPSDKSocket, CGPUser, DataConsumer {
    /**
     * Set only in startSocket, so a call that reaches pumpData or stopSocket before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cgpSdkNative: CGPSDKNative
    /**
     * The connected socket doing the real I/O: close, the addresses, ports and options all
     * delegate to it, while the inherited Socket state comes from Socket's no-argument
     * constructor.
     */
    private val lower: Socket
    /**
     * Read only when enableClxmtp is false, and then passed to connect as UTF-8 text.
     */
    private val securityTicketData: ByteArray
    private val cgpEvent: CGPEvent
    private val clxmtpCLStr: String
    private val clxmtpCLResourceLocationStr: String
    private val clxmtpCLFolderStr: String
    private val clxmtpCorrelationIdStr: String
    private val clxmtpCustomerIdStr: String
    private val clxmtpPreferredZoneStr: String
    private val clxmtpTelemetryStr: String
    private val clxmtpLaunchMode: Int
    private val clxmtpHostType: Int
    private val clxmtpTimeout: Int
    private val clxmtpNetworkTimeout: Int
    private val enableClxmtp: Boolean
    private val cgpAbstractFactory: CGPAbstractFactory
    /**
     * Each read fills at most 8192 bytes, and pumpData hands them to the native layer before the
     * next read overwrites the buffer.
     */
    private val inputBuffer: ByteArray = ByteArray(8192)

    /**
     * Becomes true through sessionAccepted or sessionResumed, which the native layer calls while
     * processing data in recv; the first wait loop in startSocket ends on it.
     */
    private var connected = false
    private lateinit var socketInput: InputStream
    private lateinit var socketOutput: OutputStream
    /**
     * Null means the channel has not answered yet, and true or false is the answer given to
     * connectionOpenResponse; the second wait loop in startSocket runs while it is null.
     */
    private var tcpSvcConnected: Boolean? = null

    /**
     * Sets empty strings, zeros and enableClxmtp false, so startSocket always takes the
     * security-ticket branch.
     */
    constructor(
        lower: Socket,
        securityTicketData: ByteArray,
        cgpEvent: CGPEvent,
        cgpAbstractFactory: CGPAbstractFactory
    ) : this(
        lower,
        securityTicketData,
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        0,
        0,
        0,
        0,
        false,
        cgpEvent,
        cgpAbstractFactory
    )

    constructor(
        lower: Socket,
        securityTicketData: ByteArray,
        clxmtpCLStr: String,
        clxmtpCLResourceLocationStr: String,
        clxmtpCLFolderStr: String,
        clxmtpCorrelationIdStr: String,
        clxmtpCustomerIdStr: String,
        clxmtpPreferredZoneStr: String,
        clxmtpTelemetryStr: String,
        clxmtpLaunchMode: Int,
        clxmtpHostType: Int,
        clxmtpTimeout: Int,
        clxmtpNetworkTimeout: Int,
        enableClxmtp: Boolean,
        cgpEvent: CGPEvent,
        cgpAbstractFactory: CGPAbstractFactory
    ) {
        this.lower = lower
        this.clxmtpCLStr = clxmtpCLStr
        this.clxmtpCLResourceLocationStr = clxmtpCLResourceLocationStr
        this.clxmtpCLFolderStr = clxmtpCLFolderStr
        this.clxmtpCorrelationIdStr = clxmtpCorrelationIdStr
        this.clxmtpCustomerIdStr = clxmtpCustomerIdStr
        this.clxmtpPreferredZoneStr = clxmtpPreferredZoneStr
        this.clxmtpTelemetryStr = clxmtpTelemetryStr
        this.clxmtpLaunchMode = clxmtpLaunchMode
        this.clxmtpHostType = clxmtpHostType
        this.clxmtpTimeout = clxmtpTimeout
        this.clxmtpNetworkTimeout = clxmtpNetworkTimeout
        this.enableClxmtp = enableClxmtp
        this.securityTicketData = securityTicketData
        this.cgpEvent = cgpEvent
        this.cgpAbstractFactory = cgpAbstractFactory
    }

    /**
     * Does one blocking read and feeds exactly those bytes to recv. It returns false only at end
     * of stream and true once recv has taken everything. Any IOException, including a read timeout
     * from soTimeout, becomes a CGPException with ERROR_CGP_SOCKET_RECEIVE_DATA.
     */
    @Throws(CGPException::class)
    private fun pumpData(): Boolean {
        try {
            val noBytes = socketInput.read(this.inputBuffer)
            if (noBytes == -1) {
                return false
            }

            val recvLen = cgpSdkNative.recv(inputBuffer, 0, noBytes)
            // recv must report that it consumed every byte read: 512 read and 512 returned passes,
            // while 512 read and 511 returned throws ERROR_CGP_PROCESS_DATA_FAILED.
            if (recvLen != noBytes) {
                AppLogger.info(TAG, "Failed to process data, noBytes: $noBytes, recvLen: $recvLen")
                throw CGPException(
                    "Failed to process data",
                    ErrorCode.ERROR_CGP_PROCESS_DATA_FAILED
                )
            }

            return true
        } catch (e: IOException) {
            AppLogger.error(TAG, "Failed to read data from socket", e)
            throw CGPException(e, ErrorCode.ERROR_CGP_SOCKET_RECEIVE_DATA)
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // Closes only the lower socket; unlike stopSocket, it does not call destroySession.
        this.lower.close()
    }

    override fun connectionOpenResponse(opened: Boolean) {
        tcpSvcConnected = opened
    }

    override fun consumeData(data: ByteArray, offset: Int, length: Int) {
        // Nothing to implement
    }

    override fun getInetAddress(): InetAddress {
        return this.lower.inetAddress
    }

    override fun getLocalAddress(): InetAddress {
        return this.lower.localAddress
    }

    override fun getLocalPort(): Int {
        return this.lower.localPort
    }

    override fun getPort(): Int {
        return this.lower.port
    }

    override fun getSoLinger(): Int {
        return this.lower.soLinger
    }

    override fun getSoTimeout(): Int {
        return lower.soTimeout
    }

    override fun getTcpNoDelay(): Boolean {
        return this.lower.tcpNoDelay
    }

    override fun onClose() {
        // Nothing to implement
    }

    override fun onEmptyReconnectCookie() {
        // Nothing to implement
    }

    override fun onNewReliabilityTimeToLive(timeToLive: Int) {
        // Nothing to implement
    }

    override fun onNewStaTicket(securityTicketData: ByteArray) {
        // Nothing to implement
    }

    override fun onNullVSR(data: ByteArray) {
        cgpEvent.onError(CGPException("Receive null VSR", ErrorCode.ERROR_CLXMTP_NULL_VSR))
    }

    override fun onVSR(data: ByteArray, clxmtpTime: Long) {
        cgpEvent.onSuccess(data, clxmtpTime)
    }

    /**
     * Turns pumpData into a status code: 0 after one read was processed, and -1 at end of stream
     * or on any CGPException, which is logged and not rethrown.
     */
    override fun recvData(): Int {
        try {
            if (pumpData()) {
                return 0
            }
        } catch (e: CGPException) {
            AppLogger.error(TAG, "Failed to read data from socket", e)
        }
        return -1
    }

    /**
     * The message!! in every branch throws NullPointerException if message is null, and a level
     * outside the three named ones is logged at debug.
     */
    override fun secureLog(logLevel: Int, message: String?) {
        // LogBackend maps the names to android.util.Log levels: info is Log.e, warn is Log.v and
        // backend.error is Log.w.
        when (LogLevel.fromInteger(logLevel)) {
            LogLevel.INFO -> AppLogger.warn(TAG, message!!)
            LogLevel.WARN -> AppLogger.backend.error(TAG, message!!)
            LogLevel.ERROR -> AppLogger.info(TAG, message!!)
            else -> AppLogger.debug(TAG, message!!)
        }
    }

    override fun sessionAccepted() {
        connected = true
    }

    override fun sessionResumed() {
        connected = true
    }

    override fun setSoLinger(on: Boolean, linger: Int) {
        this.lower.setSoLinger(on, linger)
    }

    override fun setSoTimeout(timeout: Int) {
        lower.soTimeout = timeout
    }

    override fun setTcpNoDelay(on: Boolean) {
        this.lower.tcpNoDelay = on
    }

    /**
     * Blocks the calling thread until both handshakes finish. It returns true on success; every
     * failure throws instead of returning false.
     */
    @Throws(CGPException::class)
    override fun startSocket(): Boolean {
        socketInput = lower.getInputStream()
        socketOutput = lower.getOutputStream()
        // This object is passed twice, once as the CGPUser that receives callbacks and once as the
        // DataConsumer.
        cgpSdkNative = cgpAbstractFactory.createCGPSDKNative(this, this)
        cgpSdkNative.configure()

        if (this.enableClxmtp) {
            cgpSdkNative.connect(
                this.clxmtpCLStr,
                this.clxmtpCLResourceLocationStr,
                this.clxmtpCLFolderStr,
                this.clxmtpCorrelationIdStr,
                this.clxmtpCustomerIdStr,
                this.clxmtpPreferredZoneStr,
                this.clxmtpTelemetryStr,
                this.clxmtpLaunchMode, this.clxmtpHostType, this.clxmtpTimeout, this.clxmtpNetworkTimeout
            )
        } else {
            // The ticket bytes are decoded as UTF-8 text, so bytes that are not valid UTF-8 are
            // replaced during decoding.
            cgpSdkNative.connect(String(securityTicketData, Charsets.UTF_8))
        }

        // Waiting for CGP handshake
        while (!connected) {
            // The loop ends only when a callback during recv sets connected. If the stream stays
            // open and no answer comes, it waits for as long as each read blocks.
            if (!pumpData()) {
                AppLogger.info(TAG, "Connection closed during handshake")
                throw CGPException(
                    "Connection closed during handshake",
                    ErrorCode.ERROR_CGP_HANDSHAKE_FAILED
                )
            }
        }

        AppLogger.warn(TAG, "CGP handshake complete")

        // Waiting for the TCP service channel response
        while (tcpSvcConnected == null) {
            // This loop ends when connectionOpenResponse sets tcpSvcConnected to any value, so a
            // false answer also ends it and is rejected below.
            if (!pumpData()) {
                AppLogger.info(TAG, "Connection closed during creating channel")
                throw CGPException(
                    "Connection closed during creating channel",
                    ErrorCode.ERROR_CGP_CHANNEL_CREATE_FAILED
                )
            }
        }

        AppLogger.warn(TAG, "TCP svc handshake complete")

        // tcpSvcConnected cannot be null here because the loop above only exits once it is set.
        if (!tcpSvcConnected!!) {
            AppLogger.info(TAG, "Failed to connect tcp service tunnel")
            throw CGPException(
                "Failed to connect tcp service tunnel",
                ErrorCode.ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED
            )
        }

        return true
    }

    /**
     * Closes the lower socket first and then destroys the native session, returning true only when
     * destroySession returns 0. Any exception, including the one raised when startSocket never
     * ran, is wrapped as ERROR_CGP_SOCKET_CLOSE_FAILED.
     */
    @Throws(CGPException::class)
    override fun stopSocket(): Boolean {
        try {
            lower.close()
            return cgpSdkNative.destroySession() == 0
        } catch (e: Exception) {
            AppLogger.info(TAG, "Failed to close socket")
            throw CGPException(e, ErrorCode.ERROR_CGP_SOCKET_CLOSE_FAILED)
        }
    }

    /**
     * Writes the bytes unchanged to the lower stream and returns 0. On an IOException it reports
     * to cgpEvent.onError and returns -1 instead of throwing.
     */
    override fun writeData(data: ByteArray, offset: Int, length: Int): Int {
        return try {
            socketOutput.write(data, offset, length)
            0
        } catch (e: IOException) {
            AppLogger.error(TAG, "Failed to write data to socket", e)
            cgpEvent.onError(CGPException(e, ErrorCode.ERROR_CGP_SOCKET_SEND_DATA))
            -1
        }
    }

    companion object {
        /**
         * The one tag used for every log line in this class.
         */
        private const val TAG = "Shield:CGPCLXMTPSDK"
    }
}
