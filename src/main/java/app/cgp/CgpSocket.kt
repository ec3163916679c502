/*
 * Wraps a lower Socket so that a byte stream travels through a CGP session driven by the native
 * CGPSDKNative object. Writes go through CgpOutputStream into the native send, and the native core
 * hands its output back through CgpUserCallbacks.writeData to the lower socket's output stream.
 * Reads pump raw bytes from the lower socket into the native recv, which passes decoded bytes to
 * CgpDataConsumer; these are queued in pendingData and availableBytes and then served by
 * CgpInputStream. Writes made while sessionReady is false are queued in unsentPackets and flushed
 * on resume. The lower socket can be replaced by a reconnect or by a switch to a UDP socket, each
 * done between suspend and resume of the native core.
 */
package app.cgp

import android.util.Base64
import com.pelvaro.hdx.client.HdxUtil
import com.pelvaro.sdk.cgp.CGPSDKNative
import com.pelvaro.sdk.cgp.CGPUser
import com.pelvaro.sdk.cgp.DataConsumer
import app.logging2.Logger2
import app.network.ica.IcaNetworkState
import connection.lease.LeaseLaunchTracker
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.util.LinkedList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * Socket that carries a stream over CGP.
 */
internal class CgpSocket(
    lower: Socket,
    reConnector: ConnectionCallbacks,
    cgpContract: ChannelCallback,
    sessionTicket: ByteArray?,
    handshake: Boolean,
) : CgpSocket2() {

    /** Receives reliability TTL and STA ticket updates. */
    private var cgpContract: ChannelCallback = cgpContract

    /**
     * Created only in init when handshake is true; every later use assumes it exists, and close()
     * checks isInitialized first. It also serves as the lock that keeps send and recv from running
     * at the same time.
     */
    private lateinit var cgpSdkNative: CGPSDKNative

    /**
     * Set by onEmptyReconnectCookie and read in onClose to decide whether the network state is
     * marked as gateway-connected.
     */
    private var reconnectCookieReceived = false

    /**
     * getInputStream and getOutputStream always return these same two instances.
     */
    private val cgpInput = CgpInputStream()

    private val cgpOutput = CgpOutputStream()

    /** Packets written while not connected; sent once the session resumes. */
    var unsentPackets: LinkedList<ByteArray>
        private set

    /** CGP callbacks that drive the session state. */
    inner class CgpUserCallbacks : CGPUser {
        /**
         * Ends the handshake wait in init, whose loop pumps data until sessionReady becomes true.
         */
        override fun sessionAccepted() {
            sessionReady = true
            if (LeaseLaunchTracker.getInstance().isLeaseLaunch) {
                LeaseLaunchTracker.getInstance()
                    .reportLogonPass()
            }
        }

        override fun sessionResumed() {
            // sessionReady is set inside the same lock that sendData takes, so a writer on another
            // thread waits until the queue is drained and its data then follows the queued packets
            // in order. The drain calls cgpOutput.write, which sees sessionReady true and sends
            // directly; re-entering the lock on the same thread does not block.
            synchronized(unsentPackets) {
                sessionReady = true

                // Send the packets queued while the session was not connected
                val iterator = unsentPackets.iterator()
                while (iterator.hasNext()) {
                    cgpOutput.write(iterator.next())
                    iterator.remove()
                }
            }
        }

        override fun recvData(): Int {
            return 0
        }

        /**
         * The callback through which the CGP core's output reaches the current lower socket. A
         * failure is not thrown but saved in lastWriteError, which the next getMoreData treats as
         * a reason to retry or rethrow; -1 reports the failure to the caller.
         */
        override fun writeData(data: ByteArray, off: Int, len: Int): Int {
            try {
                socketOut.write(data, off, len)
                return 0
            } catch (e: IOException) {
                lastWriteError = e
                return -1
            }
        }

        /**
         * Marks the output closed, so any later write throws SocketException.
         */
        override fun onClose() {
            outputClosed = true
            if (reconnectCookieReceived) {
                IcaNetworkState.markConnectedViaGateway()
                IcaNetworkState.markCgpFinishRequestReceived()
            }
        }

        /**
         * TTL updates are passed to cgpContract.onClose and new STA tickets to cgpContract.onData.
         */
        override fun onNewReliabilityTimeToLive(ttl: Int) {
            cgpContract.onClose(ttl)
        }

        override fun onNewStaTicket(newTicket: ByteArray) {
            cgpContract.onData(newTicket)
        }

        override fun secureLog(level: Int, message: String?) {
        }

        override fun onNullVSR(data: ByteArray) {
        }

        override fun onVSR(data: ByteArray, value: Long) {
        }

        /**
         * Records the cookie so that a later onClose also marks the gateway connection and the
         * finish request.
         */
        override fun onEmptyReconnectCookie() {
            reconnectCookieReceived = true
            IcaNetworkState.markCgpStatusConnected()
        }
    }

    /**
     * Receives the decoded bytes and the connection-open status from the native core; runs inside
     * the native recv called by pumpData.
     */
    inner class CgpDataConsumer : DataConsumer {
        override fun consumeData(data: ByteArray, off: Int, len: Int) {
            if (inputClosed) {
                return
            }

            // The bytes are copied so the queued buffer does not share the array passed in by the
            // native core.
            val copy = ByteArray(len)
            System.arraycopy(data, off, copy, 0, len)

            // pendingData is set to null when the input stream closes, so the inputClosed check
            // above must run before this line.
            pendingData!!.add(ByteBuffer2(copy))
            availableBytes += len
        }

        override fun connectionOpenResponse(status: Boolean) {
            connectAccepted = status
        }
    }

    /**
     * Read CGP stream from [CgpSocket].
     */
    inner class CgpInputStream : InputStream() {

        override fun read(b: ByteArray): Int {
            Logger2.debug("Network", "CGPInputStream.read() single param")
            return read(b, 0, b.size)
        }

        /**
         * getMoreData blocks until at least one decoded byte is queued or the lower stream ends;
         * -1 is returned only when nothing could be decoded.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            Logger2.debug("Network", "CGPInputStream.read() multiple param:")
            if (inputClosed) {
                throw SocketException(closedMessage)
            }
            Logger2.debug("Network", "CGPInputStream.read() multiple param:eofReached:$eofReached")
            if (eofReached) {
                return -1
            }

            getMoreData()
            if (availableBytes == 0) {
                return -1
            }

            // Example: buffers with 3 and 5 bytes remaining, availableBytes 8 and len 4 give
            // bytesToRead 4. The first buffer gives 3 bytes and is removed, the second gives 1 and
            // keeps 4, and availableBytes ends at 4.
            val bytesToRead = len.coerceAtMost(availableBytes)
            var remaining = bytesToRead
            var pos = off
            val iterator = pendingData!!.listIterator()

            while (iterator.hasNext() && remaining > 0) {
                val buffer = iterator.next() as ByteBuffer2
                val bytesRead = remaining.coerceAtMost(buffer.getRemaining())
                // A buffer that will be fully used up is removed from the list before it is read,
                // while the iterator still points at it.
                if (bytesRead == buffer.getRemaining()) {
                    iterator.remove()
                }

                buffer.readInto(b, pos, bytesRead)
                remaining -= bytesRead
                pos += bytesRead
                availableBytes -= bytesRead
            }

            // availableBytes should equal the sum of the buffers' remaining bytes; this throw
            // reports the case where the two disagree.
            if (remaining > 0L) {
                throw IllegalStateException("Less data available than expected")
            }

            Logger2.debug("Network", "CGPInputStream.read() multiple param:bytesRead:$bytesToRead")
            return bytesToRead
        }

        override fun read(): Int {
            Logger2.debug("Network", "CGPInputStream.read() called")
            if (inputClosed) {
                throw SocketException(closedMessage)
            }

            getMoreData()

            Logger2.debug("Network", "CGPInputStream.read() availableBytes:$availableBytes")
            if (availableBytes == 0) {
                return -1 // Return -1 at the end of the stream.
            }

            val oneByteArray = ByteArray(1)
            // Masks the value to the positive range 0-255.
            read(oneByteArray, 0, 1)
            // Example: a byte of -1 is returned as 255.
            return oneByteArray[0].toInt() and 0xFF
        }

        /**
         * Unlike read, skip returns 0 rather than -1 at end of stream and skips at most the bytes
         * that are already decoded.
         */
        override fun skip(n: Long): Long {
            if (inputClosed) {
                throw SocketException(closedMessage)
            }
            if (eofReached) {
                return 0
            }

            getMoreData()

            // Example: n = 10 with 6 bytes available skips 6 and returns 6.
            val toBeSkipped = n.coerceAtMost(availableBytes.toLong()).toInt()
            var remainingSkip = toBeSkipped
            val iterator = pendingData!!.listIterator()

            while (iterator.hasNext() && remainingSkip > 0) {
                val buffer = iterator.next() as ByteBuffer2
                val skipped = remainingSkip.coerceAtMost(buffer.getRemaining())
                if (skipped == buffer.getRemaining()) {
                    iterator.remove()
                }

                buffer.skip(skipped)
                remainingSkip -= skipped
                availableBytes -= skipped
            }

            if (remainingSkip > 0) {
                throw IllegalStateException("Less data available than expected")
            }

            return toBeSkipped.toLong()
        }

        override fun available(): Int {
            Logger2.debug("Network", "CGPInputStream.available()")
            if (inputClosed) {
                throw SocketException(closedMessage)
            }

            Logger2.debug("Network", "CGPInputStream.available() eof:$eofReached")
            if (eofReached) {
                return 0
            }

            // Only the bytes already decoded: available() must not wait for network data.
            Logger2.debug("Network", "CGPInputStream.available() availableBytes:$availableBytes")
            return availableBytes
        }

        /**
         * Drops all queued data; every later read, skip or available call throws SocketException.
         */
        override fun close() {
            Logger2.debug("Network", "CGPInputStream.close()")
            inputClosed = true
            pendingData = null
        }

        override fun mark(readlimit: Int) {
        }

        override fun markSupported(): Boolean {
            return false
        }

        override fun reset() {
        }
    }

    /**
     * Write CGP stream into [CgpSocket].
     */
    inner class CgpOutputStream : OutputStream() {
        override fun write(b: ByteArray) {
            write(b, 0, b.size)
        }

        /**
         * Writes are not buffered here, so flush has nothing to do.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (outputClosed || channelClosed) {
                throw SocketException(closedMessage)
            }

            sendData(b, off, len)
        }

        override fun write(b: Int) {
            if (outputClosed || channelClosed) {
                throw SocketException(closedMessage)
            }

            /*
             * Only the eight low-order bits of the
             * argument b are written to this output stream.
             */
            sendData(byteArrayOf(b.toByte()), 0, 1)
        }

        /**
         * Only sets channelClosed: writes then throw and getMoreData returns at once. The lower
         * socket stays open until close() on the socket.
         */
        override fun close() {
            Logger2.debug("Network", "CGPOutputStream.close()")
            if (!channelClosed) {
                channelClosed = true
            }
        }

        override fun flush() {
        }

        /**
         * Writes data bytes to be encrypted to CGP.
         */
        private fun sendData(b: ByteArray, off: Int, len: Int) {
            // While the session is down (during the handshake, a reconnect or a UDP switch) a copy
            // of the bytes is queued, and sessionResumed sends it later.
            synchronized(unsentPackets) {
                if (!sessionReady) {
                    val copySend = ByteArray(len)
                    System.arraycopy(b, off, copySend, 0, len)
                    unsentPackets.add(copySend)
                    return
                }
            }
            // Holding the native-object lock keeps this send from overlapping with the recv in
            // pumpData.
            synchronized(cgpSdkNative) { cgpSdkNative.send(b, off, len) }
        }
    }

    /**
     * The base-class transport fields must be set before the handshake, because pumpData and
     * writeData use socketIn and socketOut.
     */
    init {
        socket = lower
        reconnector = reConnector
        socketIn = lower.getInputStream()
        socketOut = lower.getOutputStream()
        unsentPackets = LinkedList()

        if (handshake) {
            val user: CGPUser = CgpUserCallbacks()
            val receiver: DataConsumer = CgpDataConsumer()
            cgpSdkNative = com.pelvaro.sdk.cgp.jni.CGPSDKNative(user, receiver)
            cgpSdkNative.configure()

            if (LeaseLaunchTracker.getInstance().isLeaseLaunch) {
                val connectionTicket = LeaseLaunchTracker.getInstance().getGatewayConnectionTicket()
                // An empty or missing gateway ticket is passed to connect as null; otherwise it is
                // Base64-decoded.
                val ticketBinary =
                    if (HdxUtil.isNullOrEmpty(connectionTicket)) {
                        null
                    } else {
                        Base64.decode(connectionTicket, Base64.DEFAULT)
                    }
                cgpSdkNative.connect(
                    LeaseLaunchTracker.getInstance().getTransactionId(),
                    LeaseLaunchTracker.getInstance().getEndpointPublicKey(),
                    ticketBinary
                )
            } else {
                // A null sessionTicket stays null; otherwise its bytes are read as UTF-8 text.
                cgpSdkNative.connect(sessionTicket?.toString(Charsets.UTF_8))
            }

            // Blocks the constructor until sessionAccepted sets sessionReady; if the lower stream
            // ends first, an EOFException is thrown.
            while (!sessionReady) {
                if (!pumpData()) {
                    throw EOFException("Connection closed during handshake")
                }
            }
        }
        // When handshake is false no session is created, and cgpSdkNative is left uninitialised
        // for any later send or reconnect.
    }

    override fun getInputStream(): InputStream {
        return cgpInput
    }

    override fun getOutputStream(): OutputStream {
        return cgpOutput
    }

    /**
     * Set by setUdpFuture and cleared by switchToUdp after a switch, a null result or an
     * ExecutionException.
     */
    private var udpFuture: CompletableFuture<Socket?>? = null

    override fun getUdpFuture(): CompletableFuture<Socket?>? {
        return udpFuture
    }

    /**
     * Ends the native session, if one was created, before closing the transport; socket is
     * cleared, so a second call does nothing to it.
     */
    override fun close() {
        if (::cgpSdkNative.isInitialized) cgpSdkNative.destroySession()

        // Close underlying socket
        socket?.close()
        socket = null
    }

    /**
     * Loops until at least one decoded byte is queued. A saved write error, or an IOException from
     * pumpData, is handed to reconnector.shouldRetry: if true the socket reconnects and pumping
     * goes on, otherwise the error is thrown. End of stream breaks the loop with availableBytes
     * still 0.
     */
    @Throws(IOException::class)
    private fun getMoreData() {
        Logger2.debug("Network", "CGPSDKSocket.getMoreData() called")

        if (channelClosed) {
            Logger2.debug("Network", "CGPSDKSocket.getMoreData() channel closed so going back")
            return
        }

        switchToUdp()

        // Starts from a write failure saved by writeData, so a broken output is noticed before the
        // next read is tried.
        var ex: IOException? = lastWriteError
        while (availableBytes < 1) {
            if (ex != null) {
                // A null reconnector counts as "do not retry", and the error is thrown.
                if (reconnector?.shouldRetry(ex) != true) {
                    Logger2.debug(
                        "Network",
                        "CGPSocket.getMoreData() We are not supposed to reconnect, throw the last error")
                    throw ex
                } else {
                    Logger2.debug("Network", "CGPSocket.getMoreData() performReconnect")
                    reconnect(ex)
                    ex = null
                    lastWriteError = null
                }
            }

            try {
                if (!pumpData()) {
                    break
                }
            } catch (ex1: IOException) {
                ex = ex1
                Logger2.debug("Network", "CGPSocket.getMoreData() got exception while reading data")
            }
        }
    }

    /**
     * Make sure CGP core is notified about transport layer reconnect before session resume is called.
     */
    @Throws(IOException::class)
    override fun reconnect(lastError: IOException) {
        // The core is suspended before the transport is replaced, and resumed only after the new
        // streams are assigned. While sessionReady is false, writes are queued.
        Logger2.debug("Network", "CGP core is Suspended")
        cgpSdkNative.suspend()

        try {
            sessionReady = false

            Logger2.warn("Network", "CGP core is Suspended -> ReconnectSocket START")

            // Obtain a new underlying socket from the reconnector.
            socket = reconnector!!.retrySocket(lastError)

            Logger2.warn("Network", "CGP core is Suspended -> ReconnectSocket END")

            if (socket == null) {
                Logger2.warn(
                    "Network",
                    "CGP core is Suspended -> lower is NULL, throwing Exception, ex = $lastError")
                throw lastError
            }

            // Both streams must point at the new socket before resume, because the core's output
            // goes through socketOut.
            socketOut = socket!!.getOutputStream()
            socketIn = socket!!.getInputStream()

            cgpSdkNative.resume()
            Logger2.warn("Network", "CGP core is Resumed Now")
            // Waits until sessionResumed sets sessionReady, which also flushes unsentPackets.
            while (!sessionReady) {
                if (!pumpData()) {
                    throw EOFException("Connection closed during reconnect")
                }
            }
        } catch (ioe: IOException) {
            Logger2.warn("Network", "Got IOException while reconnecting.... calling reconnectFailed()")
            // Any IOException in this method, including end of stream while waiting, calls
            // reconnector.onConnect and is thrown again; the success path calls onDisconnect
            // instead.
            reconnector!!.onConnect()
            throw ioe
        }
        reconnector!!.onDisconnect()
    }

    /** Pumps data through [socketIn] into CGP decrypt.  */
    override fun pumpData(): Boolean {
        // Reads one chunk from the current lower socket; end of stream sets eofReached, after
        // which read returns -1 right away.
        val len = socketIn!!.read(readBuffer)
        if (len == -1) {
            eofReached = true
            return false
        }

        // recv may call back into CgpDataConsumer and CgpUserCallbacks on this thread, adding
        // decoded data to pendingData.
        synchronized(cgpSdkNative) { cgpSdkNative.recv(readBuffer, 0, len) }
        return true
    }

    override fun setUdpFuture(udpSocketFuture: CompletableFuture<Socket?>?) {
        this.udpFuture = udpSocketFuture
    }

    @Throws(IOException::class)
    override  fun switchToUdp() {

        Logger2.warn("Network", "SwitchToUDP called")

        val udpSocketFuture = this.udpFuture

        // The switch happens only when a UDP socket future has completed, the session is up, and
        // no ICA detect string is pending; otherwise reads stay on the current socket.
        if (udpSocketFuture == null ||
            !udpSocketFuture.isDone ||
            !sessionReady ||
            IcaNetworkState.isIcaDetectStringPending()) {
            Logger2.debug("Network", "SwitchToUDP cond did not meet but sessionReady is:$sessionReady")
            return
        }

        // we got the UDP socket and it is safe to switch to it
        Logger2.debug("Network", "SwitchToUDP cond are met")

        try {
            val udpSocket = udpSocketFuture.get()
            if (udpSocket == null) {
                Logger2.debug("Network", "UDP thread has returned null socket")
                this.udpFuture = null
                return
            }

            Logger2.debug("Network", "Switching to UDP.....")
            // sendData queues writes from here until the core reports the session resumed.
            sessionReady = false

            cgpSdkNative.suspend()

            val previousSocket = socket
            socket = udpSocket
            // The UDP socket is made current before resume, so the resumed core reads from and
            // writes to it.
            socketOut = socket!!.getOutputStream()
            socketIn = socket!!.getInputStream()

            cgpSdkNative.resume()
            Logger2.debug("Network", "CGP core is Resumed Now")
            this.udpFuture = null
            try {
                // The old socket is closed only after the core runs on the new one; a failure to
                // close is only logged.
                previousSocket?.close()
            } catch (e: IOException) {
                Logger2.debug("Network", "exception while closing previous socket")
            }
        } catch (e: ExecutionException) {
            Logger2.debug("Network", "exception while switching to UDP")
            this.udpFuture = null
            reconnector!!.onConnect()
        } catch (e: InterruptedException) {
            Logger2.debug("Network", "exception while switching to UDP")
            reconnector!!.onConnect()
        } catch (e: IOException) {
            throw e
        }
    }

    companion object {
        /**
         * The message used by every SocketException thrown for a closed stream.
         */
        private const val closedMessage = "Connection closed"
    }
}
