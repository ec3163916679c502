/*
 * Presents a CGP-tunnelled connection to a remote host and port as an ordinary Socket, running a
 * CgpCore session over a lower socket that a reconnect or a UDP socket may replace. The
 * constructor blocks until the core reports the session accepted and then opens a proxy channel;
 * kickStartPumpData must be called next to wait for the channel open response. Inbound bytes go
 * from the lower socket through pumpData into the core, come back through
 * CoreDataListener.consumeData as copied chunks in pendingData, and are drained by CgpInputStream.
 * Outbound bytes go from CgpOutputStream into the proxy channel and leave through
 * CoreEventListener.writeData to the current lower socket. All coordination runs through plain
 * fields that the listeners set while data is being pumped.
 */
package app.cgp;

import app.logging2.Logger2;
import app.network.ica.IcaNetworkState;
import com.pelvaro.hdx.client.io.net.ip.proxy.CGPProxy;
import connection.lease.LeaseLaunchTracker;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import tcpproxy.ProxyChannel;
import tcpproxy.TcpProxyService;
import tcpproxy.ProxyListener;

public class CgpSocket2 extends Socket {

    // CGP session and channel
    private final CgpCore core;
    /**
     * The only channel service given to the core; it also creates cgpStream once the session is
     * ready.
     */
    private final TcpProxyService sessionFactory = new TcpProxyService();
    /**
     * Single stream instances, so every getInputStream or getOutputStream call returns the same
     * object and shares the buffered state.
     */
    private final InputStream inputStream = new CgpInputStream();
    private final OutputStream outputStream = new CgpOutputStream();
    /**
     * Null until the constructor's handshake loop ends; the output stream and close write through
     * it.
     */
    protected ProxyChannel cgpStream;
    /**
     * Set by CoreEventListener on accept or resume and cleared by reconnect and switchToUdp; the
     * constructor and reconnect pump until it turns true, and switchToUdp runs only while it is
     * true.
     */
    protected boolean sessionReady = false;

    // Core TCP/UDP socket(s)
    protected Socket socket;
    /**
     * When null, the core is not made reliable and any read error in getMoreData is thrown instead
     * of retried.
     */
    protected ConnectionCallbacks reconnector;
    /**
     * Once done, its socket replaces the TCP socket at the next read; cleared after every attempt
     * that runs, whatever the outcome.
     */
    private CompletableFuture<Socket> udpFuture;
    protected OutputStream socketOut;
    protected InputStream socketIn;

    // I/O state
    protected boolean channelClosed = false;
    protected boolean inputClosed = false;
    protected boolean outputClosed = false;
    protected boolean eofReached = false;
    /**
     * Null means no open response has arrived yet; kickStartPumpData pumps until it is set.
     */
    protected Boolean connectAccepted = null;
    /**
     * Chunks of ByteBuffer2 in arrival order; availableBytes must equal the sum of their remaining
     * bytes, which consumeData, read and skip keep by adjusting both together.
     */
    protected LinkedList pendingData = new LinkedList();
    protected int availableBytes = 0;
    /**
     * Only the most recent write failure is kept; getMoreData copies it at entry and clears the
     * field after a successful reconnect.
     */
    protected IOException lastWriteError = null;
    /**
     * Reused for every pumpData call, so at most 8192 bytes reach the core per read.
     */
    protected byte[] readBuffer = new byte[8192];

    public CgpSocket2() {
        this.core = null;
    }

    /**
     * Blocks until at least one decoded byte is buffered, the lower socket reaches end of stream,
     * or the channel is closed. A read error is kept and handled on the next pass: with a
     * reconnector that agrees to retry, reconnect replaces the lower socket and the loop pumps
     * again; otherwise the error is thrown. A write error stored before entry gets the same
     * handling on the first pass.
     */
    private void getMoreData() throws IOException {
        Logger2.debug("Network", "CGPSocket.getMoreData() called");
        if (this.channelClosed) {
            Logger2.debug("Network", "CGPSocket.getMoreData() channel closed so going back");
                return;
            }

        // A pending UDP socket is swapped in before pumping so the read below goes to the new
        // transport.
        this.switchToUdp();
        IOException prevException = lastWriteError;
        while (this.availableBytes < 1) {

            if (prevException != null) {
                Logger2.debug("Network", "CGPSocket.getMoreData() Found exception prev exception");
                if (this.reconnector == null || !this.reconnector.shouldRetry(prevException)) {
                    Logger2.debug("Network", "CGPSocket.getMoreData() We are not supposed to reconnect, throw the last error");
                    throw prevException;
                    }

                Logger2.debug("Network", "CGPSocket.getMoreData() performReconnect");
                this.reconnect(prevException);
                this.lastWriteError = null;
                prevException = null;
            }

            try {
                Logger2.debug("Network", "CGPSocket.getMoreData() calling pump data");
                // End of stream returns with availableBytes still zero, which the callers turn
                // into -1.
                if (!this.pumpData()) {
                    return;
                }
            } catch (IOException ioe) {
                Logger2.debug("Network", "CGPSocket.getMoreData() got exception while reading data");
                prevException = ioe;
            }
        }

    }

    public Socket getSocket() {
        return socket;
    }

    @Override
    public void close() throws IOException {
        Logger2.debug("Network", "CGPSocket.close() START");

        try {

            Logger2.debug("Network", "cgpCore.isConnected()="+core.isConnected()+" outputClosed:"+outputClosed+" channelClosed:"+channelClosed);
            if(core.isConnected() && !outputClosed) {
                if (!channelClosed) {
                    Logger2.debug("Network","Calling writeStream.close()");
                    cgpStream.close();
                    channelClosed = true;
                }
                Logger2.debug("Network","Calling cgpCore.close(restart = false)");
                core.close(false);
                outputClosed = true;
            }
        } finally {
            Logger2.debug("Network", "CGPSocket.close() Finally Block START");
            Socket socket = this.socket;
            this.socket = null;
            if (socket != null) {
                Logger2.debug("Network","CGPSocket -> Closing socket in finally block");
                socket.close();
            }
        }
        Logger2.debug("Network", "CGPSocket.close() END");
    }

    public CompletableFuture<Socket> getUdpFuture() {
        return udpFuture;
    }

    /**
     * Socket queries and options delegate to whichever lower socket is current, so results can
     * change after a reconnect or a switch to UDP.
     */
    @Override
    public InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public int getPort() {
        return this.socket.getPort();
    }

    @Override
    public int getSoLinger() throws SocketException {
        return this.socket.getSoLinger();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return this.socket.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return this.socket.getTcpNoDelay();
    }


    /**
     * Pumps until the channel open response arrives or IcaNetworkState reports all flags set.
     * Returns false when the flags ended the wait, true when the open was accepted, and throws
     * EOFException when it was refused or the socket hit end of stream first. The flag check runs
     * before the accept check, so a response and set flags together still give false.
     */
    public boolean kickStartPumpData() throws IOException {
        Logger2.debug("Network", " kickStartPumpData() called");
        while (this.connectAccepted == null && !IcaNetworkState.allFlagsSet()) {
            if (!this.pumpData()) {
                Logger2.debug("Network", "Connection closed during handshake");
                throw new EOFException("Connection closed during handshake");
            }
        }
        if (IcaNetworkState.allFlagsSet()) {
            Logger2.debug("Network", "kickStartPumpData is exit due to finish request");
                return false;
        }

        Logger2.debug("Network", "TCP svc handshake complete");
        if (this.connectAccepted != null && this.connectAccepted) {
            Logger2.debug("Network", "CGPSocket.connect() --> We are now finally CONNECTED");
                return true;
        }
        throw new EOFException("Failed to connect tcp service tunnel");
        }

    /**
     * Same wait without the IcaNetworkState exit: returns normally only when the open was
     * accepted.
     */
    public void kickStartPumpDataOld() throws IOException {
        Logger2.debug("Network", " kickStartPumpDataOld() called");
        while (this.connectAccepted == null) {
            if (!this.pumpData()) {
                Logger2.debug("Network", "Connection closed during handshake");
                throw new EOFException("Connection closed during handshake");
            }
        }
        Logger2.debug("Network", "TCP svc handshake complete");

        if (this.connectAccepted == null || !this.connectAccepted) {
            throw new EOFException("Failed to connect tcp service tunnel");
        }
        Logger2.debug("Network", "CGPSocket.connect() --> We are now finally CONNECTED");

    }

    // Reconnecting
    public void reconnect(IOException error) throws IOException {
        // Suspends the core, takes a new lower socket from reconnector.retrySocket, resumes, then
        // pumps until the core reports the session accepted or resumed. A null socket rethrows the
        // original error, which, like any I/O failure in these steps, passes through the catch
        // that calls reconnector.onConnect before rethrowing. Only the success path starts MTU
        // discovery and calls reconnector.onDisconnect.
        this.core.suspend();
        Logger2.debug("Network", "CGP core is Suspended");
        try {
            // Cleared before the swap so the loop below waits for a fresh accept or resume over
            // the new socket.
            this.sessionReady = false;
        Logger2.debug("Network", "CGP core is Suspended -> ReconnectSocket START");

        this.socket = this.reconnector.retrySocket(error);
        Logger2.debug("Network", "CGP core is Suspended -> ReconnectSocket END");

        if(this.socket == null) {
            Logger2.debug("Network", "CGP core is Suspended -> lower is NULL, throwing Exception, ex = "+error);
            throw error;
        };
        this.socketOut = this.socket.getOutputStream();
        this.socketIn = this.socket.getInputStream();
        this.core.resume();
            Logger2.debug("Network", "CGP core is Resumed Now");

            while (!this.sessionReady) {
            if (!this.pumpData()) {
                throw new EOFException("Connection closed during reconnect");
            }
        }
        } catch (IOException ex) {
            // if this exception is occured, this means we could not establish a reconnection to the proxy server
            // so we fail the reconnectFailed
            Logger2.warn("Network", "Got IOException while reconnecting.... calling reconnectFailed()");
            this.reconnector.onConnect();
            throw ex;
        }

        Logger2.info("MTU-Discovery", "mtu discovery called from Reconnect");
        if (reconnector instanceof CGPProxy)
        {
        ((CGPProxy)reconnector).getTransportDriver().startmtuDiscovery();
        }
        this.reconnector.onDisconnect();
    }

    // Socket I/O pumping
    protected boolean pumpData() throws IOException {
        // Blocks on one read of the lower socket and hands what arrives to the core; the waiting
        // loops depend on the core invoking the listeners during this call to change sessionReady,
        // connectAccepted and pendingData. Returns false only at end of stream, after setting
        // eofReached.
        Logger2.debug("Network", "cgp socket pump data reading");
        int read = this.socketIn.read(this.readBuffer);
        Logger2.debug("Network", "cgp socket pump socketinput read over");

        if (read == -1) {
            Logger2.debug("Network", "cgp socket pump socketinput eof is true now");
            this.eofReached = true;
            return false;
        }
        Logger2.debug("Network", "cgp core data arriving");
        this.core.receive(this.readBuffer, 0, read);
        Logger2.debug("Network", "cgp core data arrived");
        return true;
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        this.socket.setSoLinger(on, timeout);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        this.socket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        this.socket.setTcpNoDelay(on);
    }

    public void setUdpFuture(CompletableFuture<Socket> udpFuture) {
        this.udpFuture = udpFuture;
    }


    protected void switchToUdp() throws IOException {
        // Swaps the lower socket only when the future has finished, the session is ready and no
        // ICA detect string is pending, so the get below returns without waiting. A null result
        // drops the future and keeps TCP. On success the core is suspended around the stream swap,
        // MTU discovery starts for a CGPProxy reconnector, and a failure closing the old socket is
        // only logged.
        Logger2.debug("Network", "SwitchToUDP called");
        if (this.udpFuture != null && this.udpFuture.isDone() && this.sessionReady && !IcaNetworkState.isIcaDetectStringPending()) {
            Logger2.debug("Network", "SwitchToUDP cond are met");
            try {
                // Fetch the UDP socket, or null if there isn't one.
                Socket newSocket = this.udpFuture.get();

                // A null socket means no UDP socket is available; drop the future.
                if (newSocket == null) {
                    Logger2.debug("Network", "UDP thread has returned null socket");
                this.udpFuture = null;
                return;
            }

                Logger2.debug("Network", "Switching to UDP.....");
                // Swap out TCP socket streams
                this.sessionReady = false;
                this.core.suspend();
                Socket oldSocket = this.socket;
                this.socket = newSocket;
                this.socketOut = newSocket.getOutputStream();
                this.socketIn = this.socket.getInputStream();
                this.core.resume();
                Logger2.info("MTU-Discovery", "mtu discovery called from switch Udp");
                if (reconnector instanceof CGPProxy)
                {
                    ((CGPProxy)reconnector).getTransportDriver().startmtuDiscovery();
                }
                Logger2.debug("Network", "CGP core is Resumed Now");
                // Nullify the Udp socket reference
                this.udpFuture = null;
                try {
                    oldSocket.close();
                } catch (IOException closeErr) {
                    Logger2.debug("Network", "error closing previous socket after switch to UDP");
                }

            } catch (ExecutionException | InterruptedException err) {
                Logger2.debug("Network", "exception while switching to UDP");
                // A failed or interrupted UDP attempt does not end the session; onConnect is
                // called when a reconnector exists and the TCP socket stays in use.
                this.udpFuture = null;
                if (this.reconnector != null) {
                    this.reconnector.onConnect();
                }
            } catch (IOException err) {
                // I/O errors from the new socket's streams propagate to the reader.
                throw err;
            }
        }else{
            Logger2.debug("Network", "SwitchToUDP cond did not meet but connected is:"+sessionReady);
        }
    }


    /**
     * Blocks until the CGP handshake completes, then opens the tunnel to host and port; the open
     * response is handled later by kickStartPumpData.
     */
    public CgpSocket2(Socket socket, String host, int port, ConnectionCallbacks reconnector,
                      ChannelCallback channelHandler, byte[] resumeTicket) throws IOException {
        // The core is made reliable only when a reconnector is given, and a resume ticket is
        // installed under index 0 before connect. The loop checks sessionReady before each pump,
        // so a session accepted by data already read opens the channel without another blocking
        // read.
        this.socket = socket;
        this.reconnector = reconnector;
        this.core = new CgpCore(new CoreEventListener(),
                new ChannelService[] { this.sessionFactory }, channelHandler);

        if (reconnector != null) {
            this.core.enableReliability();
        }
        if (resumeTicket != null) {
            this.core.setSecurityTicket(0, resumeTicket);
        }

        // Setup socket streams
        this.socketOut = socket.getOutputStream();
        this.socketIn = socket.getInputStream();

        this.core.connect();
        Logger2.debug("Network", " cgpCore is connected");
        // Wait for handshake to complete
        while (true) {
            if (this.sessionReady) {
                Logger2.debug("Network", "CGP handshake complete");
                this.cgpStream = this.sessionFactory.openConnection(host, port, new CoreDataListener());
                return;
            }
            if (!pumpData()) {
                Logger2.debug("Network", "Connection closed during handshake");
                throw new EOFException("Connection closed during handshake");
            }
        }
    }


    /**
     * Reads drain pendingData and pump the lower socket through getMoreData only when it is empty;
     * a closed input stream rejects every call, and end of stream reads as -1.
     */
    private class CgpInputStream extends InputStream {
        @Override
        public int available() throws IOException {
            Logger2.debug("Network", "CGPInputStream.available()");
            if (CgpSocket2.this.inputClosed) {
                throw new SocketException("Connection closed");
            }
            Logger2.debug("Network", "CGPInputStream.available() eof"+":"+eofReached);
            if(CgpSocket2.this.eofReached) {
                return 0;
            }
            // Only the bytes already decoded: available() must not wait for network data.
            Logger2.debug("Network", "CGPInputStream.available() dataSize:"+availableBytes);
            return CgpSocket2.this.availableBytes;
        }

        @Override
        public void close() {
            Logger2.debug("Network", "CGPInputStream.close()");
            CgpSocket2.this.inputClosed = true;
            // Dropping the list is tied to inputClosed: consumeData discards new data and every
            // reader throws before reaching the list.
            CgpSocket2.this.pendingData = null;
        }

        @Override
        public int read() throws IOException {
            Logger2.debug("Network", "CGPInputStream.read() called");
            if (CgpSocket2.this.inputClosed) {
                throw new SocketException("Connection closed");
            }
            // Gives -1 when nothing could be buffered, for instance after end of stream or a
            // closed channel; the one-byte read below then finds the data already present.
            CgpSocket2.this.getMoreData();
            Logger2.debug("Network", "CGPInputStream.read() dataSize:"+availableBytes);
            if (CgpSocket2.this.availableBytes == 0) {
                return -1;
            }
            byte[] buffer = new byte[1];
            this.read(buffer, 0, 1);
            // Masking turns the signed byte into 0 to 255, e.g. byte -1 gives 255.
            return buffer[0] & 0xFF;
        }

        @Override
        public long skip(long chars) throws IOException {
            if (CgpSocket2.this.inputClosed) {
                throw new SocketException("Connection closed");
            }

            if(CgpSocket2.this.eofReached) {
                return 0;
            }

            CgpSocket2.this.getMoreData();

            // The minimum is taken on the long count before casting to int; the chunk walk below
            // follows the same rules as read.
            int skipBytes = (int) Math.min(chars, (long) CgpSocket2.this.availableBytes);
            int remaining = skipBytes;
            // Example: chars of Long.MAX_VALUE with 10 buffered bytes gives skipBytes 10 without
            // overflowing the cast.
            ListIterator itr = CgpSocket2.this.pendingData.listIterator();
            while (itr.hasNext() && remaining > 0) {
                ByteBuffer2 buf = (ByteBuffer2)itr.next();
                int skipFromBuf = Math.min(remaining, buf.getRemaining());
                if (skipFromBuf == buf.getRemaining()) {
                    itr.remove();
                }
                buf.skip(skipFromBuf);
                remaining -= skipFromBuf;
                CgpSocket2.this.availableBytes -= skipFromBuf;
            }

            if (remaining > 0) {
                throw new IllegalStateException("Less data available than expected");
            }

            return skipBytes;
        }

        @Override
        public int read(byte[] buf) throws IOException {
            Logger2.debug("Network", "CGPInputStream.read() single param");
            return this.read(buf, 0, buf.length);
        }

        @Override
        public int read(byte[] out, int offset, int length) throws IOException {
            Logger2.debug("Network", "CGPInputStream.read() multiple param:");
            if (CgpSocket2.this.inputClosed) {
                throw new SocketException("Connection closed");
            }
            Logger2.debug("Network", "CGPInputStream.read() multiple param:eofReached:"+eofReached);
            if(CgpSocket2.this.eofReached) {
                return -1;
            }

            CgpSocket2.this.getMoreData();

            if (CgpSocket2.this.availableBytes == 0) {
                return -1;
            }


            // Example: chunks of 5 and 4 bytes with length 7: the first chunk is fully copied and
            // removed, 2 bytes come from the second, which stays with 2 left; availableBytes goes
            // from 9 to 2 and 7 is returned.
            int bytesRead = Math.min(length, CgpSocket2.this.availableBytes);
            int remaining = bytesRead;
            ListIterator itr = CgpSocket2.this.pendingData.listIterator();
            while (itr.hasNext() && remaining > 0) {
                ByteBuffer2 buf = (ByteBuffer2)itr.next();
                int readFromBuf = Math.min(remaining, buf.getRemaining());
                // Removal is decided from the count before consuming; the local reference still
                // reads the removed chunk.
                if (readFromBuf == buf.getRemaining()) {
                    itr.remove();
                }
                buf.readInto(out, offset, readFromBuf);
                offset += readFromBuf;
                remaining -= readFromBuf;
                CgpSocket2.this.availableBytes -= readFromBuf;
            }

            // Reached only if availableBytes exceeds the bytes held in pendingData.
            if (remaining > 0) {
                throw new IllegalStateException("Less data available than expected");
            }

            Logger2.debug("Network", "CGPInputStream.read() multiple param:bytesRead:"+bytesRead);

            return bytesRead;
        }

        @Override
        public void mark(int b) {
            // Not implemented
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void reset() {
            // Not implemented
        }

    }

    /**
     * Writes go straight into the proxy channel, which is why flush has nothing to do.
     */
    protected class CgpOutputStream extends OutputStream {
        @Override
        public void close() {
            Logger2.debug("Network", "CGPOutputStream.close()");
            if (!CgpSocket2.this.channelClosed) {
                CgpSocket2.this.cgpStream.close();
                CgpSocket2.this.channelClosed = true;
            }
        }

        @Override
        public void flush() {
            // Nothing to do
        }

        @Override
        public void write(byte[] buf) throws IOException {
            this.write(buf, 0, buf.length);
        }

        @Override
        public void write(byte[] buf, int offset, int length) throws IOException {
            // Output is refused once the core reports its output closed or the channel is closed
            // from either side.
            if (CgpSocket2.this.outputClosed || CgpSocket2.this.channelClosed)
                throw new SocketException("Connection closed");
            CgpSocket2.this.cgpStream.writeData(buf, offset, length);
        }

        @Override
        public void write(int b) throws IOException {
            if (CgpSocket2.this.outputClosed || CgpSocket2.this.channelClosed)
                throw new SocketException("Connection closed");
            CgpSocket2.this.cgpStream.writeData(new byte[] {(byte) b}, 0, 1);
        }
    }

    /**
     * Receives events from the proxy channel opened in the constructor.
     */
    protected class CoreDataListener implements ProxyListener {
        @Override
        public void onClosed() {
            // After this, getMoreData stops pumping, so reads return what is already buffered and
            // then -1.
            CgpSocket2.this.channelClosed = true;
        }

        @Override
        public void connectionOpenResponse(boolean accepted) {
            // Read by kickStartPumpData; Boolean.valueOf keeps null distinct from a refusal.
            CgpSocket2.this.connectAccepted = Boolean.valueOf(accepted);
        }

        @Override
        public void consumeData(byte[] data, int offset, int length) {
            if (CgpSocket2.this.inputClosed) {
                return;
            }

            // Copy data, since CGP core buffer is re-used
            byte[] newData = new byte[length];
            System.arraycopy(data, offset, newData, 0, length);
            CgpSocket2.this.pendingData.add(new ByteBuffer2(newData));
            // Counted together with the chunk to keep availableBytes equal to the buffered total.
            CgpSocket2.this.availableBytes += length;
        }
    }
    /**
     * Receives session events from the core and sends its outgoing bytes to whichever lower socket
     * is current.
     */
    protected class CoreEventListener implements CgpCoreListener {
        @Override
        public void onOutputClosed() {
            // Makes writes fail and makes close skip the channel and core shutdown.
            CgpSocket2.this.outputClosed = true;
        }

        @Override
        public void sessionAccepted() {
            // Ends the constructor's handshake loop; a lease launch also gets its logon reported.
            CgpSocket2.this.sessionReady = true;
            if(LeaseLaunchTracker.getInstance().isLeaseLaunch()){
                LeaseLaunchTracker.getInstance().reportLogonPass();
            }
        }

        @Override
        public void sessionResumed() {
            // Ends the wait in reconnect.
            CgpSocket2.this.sessionReady = true;
        }

        @Override
        public void writeData(byte[] data, int offset, int length) {
            try {
                // socketOut changes when reconnect or switchToUdp replace the socket, so bytes
                // follow the current transport.
                CgpSocket2.this.socketOut.write(data, offset, length);
            } catch (IOException e) {
                // Stored here and thrown later from getMoreData()
                CgpSocket2.this.lastWriteError = e;
            }
        }

        @Override
        public void onIdle(){}
    }
}
