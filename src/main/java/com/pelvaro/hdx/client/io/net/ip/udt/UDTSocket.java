/*
 * Adapts a UDT native socket, reached through a UDT_JNI handle, to the java.net.Socket API so
 * callers can use it like a TCP socket. The public constructor creates a stream socket natively,
 * optionally starts SSL on it, then connects. connect creates the input and output stream wrappers
 * and marks the socket bound. isClosed, isConnected and isCreated read the live native state and
 * compare it with UDTSTATUS ordinals, while bound, closed and the shutdown flags live in Java
 * fields. Options map to udt_getsockopt and udt_setsockopt by numeric code, and options with no
 * mapping throw SocketException.
 */
package com.pelvaro.hdx.client.io.net.ip.udt;

import com.pelvaro.udtlibrary.UDT_JNI;

import app.logging2.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The UDT version of a TCP socket.
 */
public class UDTSocket extends Socket {

    /**
     * Shared with both stream wrappers built in connect; every native call in this class goes
     * through it.
     */
    private UDT_JNI udtJni;
    /**
     * Assigned once, in the private constructor, and handed to both stream wrappers, so they act
     * on the same native socket as this object.
     */
    private UDT_JNI.UDTSOCKET udtSocket;
    /**
     * Null until connect succeeds; getInputStream throws rather than returning null.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Set by bind or connect and never cleared, so isBound stays true after close.
     */
    private boolean bound = false;
    /**
     * Guards the closed flag. close holds it across the closed check and the native close, so the
     * two happen as one step. isClosed takes it again from inside close, which Java monitors allow
     * because they are reentrant.
     */
    private final Object closeLock = new Object();
    private boolean inputShutdown = false;
    private boolean outputShutdown = false;
    /**
     * Set only after udt_close succeeds; isClosed checks it before asking the native state.
     */
    private boolean closed = false;

    /**
     * Order matters: isClosed, isConnected and isCreated compare the native state number with
     * these ordinals, so UDT_0 must stay first to keep UDT_INIT at 1.
     */
    private enum UDTSTATUS {
        /**
         * The ordinals in use are UDT_CONNECTED = 5 for isConnected and UDT_CLOSED = 8 for
         * isClosed. isCreated accepts any state from 1 upward, including UDT_CLOSED and
         * UDT_NONEXIST.
         */
        UDT_0, UDT_INIT, UDT_OPENED, UDT_LISTENING, UDT_CONNECTING, UDT_CONNECTED, UDT_BROKEN, UDT_CLOSING, UDT_CLOSED, UDT_NONEXIST
    }

    /**
     * Always creates an IPv4 stream socket, whatever kind of address host is. SSL setup gets the
     * socket and the host name before any connection exists. If SSL setup or connect fails, the
     * socket is closed before the exception is rethrown, because the caller never receives a
     * reference to close it.
     */
    public UDTSocket(UDT_JNI udtJni, InetAddress host, int port, boolean useSSL) throws IOException {
        this(udtJni, true, true);
        if (useSSL) {
            try
            {
                // host.getHostName may do a reverse lookup when host was built from a raw address.
                udtJni.initialiseSSLSDK(udtSocket,host.getHostName());
            } catch (final UDT_JNI.UDTException e)
            {
                close();
                throw new IOException(e);
            }

        }
        try {
            connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private UDTSocket(UDT_JNI udtJni, boolean stream, boolean ipv4) throws IOException {
        this.udtJni = udtJni;
        // address family: IPv4 or IPv6
        int af = ipv4 ? 2 : 10;
        // socket type: stream or datagram
        int type = stream ? 1 : 2;
        try {
            // A native failure surfaces as an IOException wrapping the UDTException; no socket
            // exists yet, so nothing is closed.
            udtSocket = udtJni.udt_socket(af, type, 0);
        } catch (UDT_JNI.UDTException e) {
            throw new IOException(e);
        }
    }

    /**
     * A null address passes, so bind and connect can accept unset addresses. Any InetAddress
     * subclass other than the IPv4 and IPv6 ones is rejected with a message prefixed by the
     * caller's name, for example "bind: invalid address type".
     */
    private void validateAddress(final InetAddress inetAdress, String name) {
        if (inetAdress == null) {
            /* addresses not specified are OK */
            return;
        }
        if (!(inetAdress instanceof Inet4Address) && !(inetAdress instanceof Inet6Address)) {
            throw new IllegalArgumentException(name + ": invalid address type");
        }
    }

    /**
     * Returns null when the native query fails and logs that only at debug level. getLocalPort
     * then reports -1 and getLocalAddress reports null instead of throwing.
     */
    private InetSocketAddress getSocketName(UDT_JNI.UDTSOCKET udtSocket) {
        try {
            return udtJni.udt_getsockname(udtSocket);
        } catch (UDT_JNI.UDTException e) {
            Logger2.debug("getLocalSocketName", "get socket name error.Error message : " + Logger2.describe(e));
            return null;
        }
    }

    /**
     * Same pattern for the peer address, but logged as an error. On failure, getInetAddress
     * returns null and getPort returns 0.
     */
    private InetSocketAddress getPeerSocketName() {
        try {
            return udtJni.udt_getpeername(udtSocket);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "getPeerSocketName().get socket name error.", e);
            return null;
        }
    }

    /**
     * A failed state query counts as not created, which makes close skip the native close
     * entirely.
     */
    private boolean isCreated() {
        int udtStatus;
        try {
            udtStatus = udtJni.udt_getsockstate(udtSocket);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "isCreated().get status failure.", e);
            return false;
        }
        return udtStatus >= UDTSTATUS.UDT_INIT.ordinal();
    }

    /**
     * Only feeds the debug line in connect, where its value is labelled RCVTIMEO. The result -1
     * means the native value was not an Integer.
     */
    private int getIntSockOpt() throws SocketException {
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 16);
            if (o instanceof Integer)
            {
                return (Integer) o;
            }
            else
            {
            return -1;
            }
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "test int option. error.");
            throw new SocketException(e.getMessage());
        }
    }

    /**
     * Works like getIntSockOpt for option 18, which the connect log labels MAXBW, but expects a
     * Long.
     */
    private long getLongSockOpt() throws SocketException {
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 18);
            if (o instanceof Long)
            {
                return (Long) o;
            }
            else
            {
                return -1;
            }

        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "test int option. error.");
            throw new SocketException(e.getMessage());
        }
    }

    /**
     * Checks run in this order: closed, already bound, address type, unresolved. A null address
     * becomes the wildcard address with port 0. A native bind failure closes the whole socket
     * before the IOException, so a retried bind then fails with "Socket is closed".
     */
    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (isBound()) {
            throw new SocketException("Already bound");
        }
        if ((localAddr != null) && !(localAddr instanceof InetSocketAddress)) {
            throw new IllegalArgumentException("Unsupported address type");
        }
        InetSocketAddress addr = (InetSocketAddress) localAddr;
        if ((addr != null) && addr.isUnresolved()) {
            throw new SocketException("Unresolved address");
        }
        if (addr == null) {
            addr = new InetSocketAddress(0);
        }
        InetAddress address = addr.getAddress();
        validateAddress(address, "bind");
        try {
            Logger2.debug("UDTSocket","UDT socket bound.address="+addr.getAddress()+ ";port="+addr.getPort());
            udtJni.udt_bind(udtSocket, addr);
            Logger2.debug("UDTSocket", "UDT socket bound.");
            // Set only after udt_bind returns, so a failed bind leaves isBound false.
            bound = true;
        } catch (UDT_JNI.UDTException e) {
            close();
            Logger2.error("UDTSocket", "bind error", e);
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        Logger2.debug("UDTSocket", "close().in");
        synchronized (closeLock) {
            if (isClosed()) {
                return;
            }
            if (isCreated()) {

                try {
                    udtJni.udt_close(udtSocket);
                    closed = true;
                    udtJni.udt_cleanup();
                } catch (UDT_JNI.UDTException e) {
                    Logger2.error("UDTSocket", "close error.", e);
                    throw new IOException(e);
                }
            }
        }
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    /**
     * Reads any level-1 integer option by its code. A non-Integer result returns 0, not the -1
     * that getIntSockOpt gives.
     */
    public synchronized int getSockIntOption(int option) throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        int size = 0;
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, option);
            if (o instanceof Integer) {
                size = (Integer) o;
            }
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "getReceiveBufferSize. error.");
            throw new SocketException(e.getMessage());
        }
        return size;
    }

    @Override
    public InetAddress getInetAddress() {
        if (!isConnected()) {
            return null;
        }
        InetAddress addrs = null;
        InetSocketAddress peerAddress = getPeerSocketName();
        if (peerAddress != null) {
            addrs = peerAddress.getAddress();
        }
        return addrs;



    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isInputShutdown()) {
            throw new SocketException("Socket input is shutdown");
        }
        if (inputStream == null) {
            throw new SocketException("Socket input is null");
        } else {
            Logger2.debug("UDTSocket", "UDT socket get inputStream.");
        }
        return inputStream;
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public InetAddress getLocalAddress() {
        if (!isBound()) {
            return null;
        }
        InetAddress addrs = null;
        InetSocketAddress localAddress = getSocketName(udtSocket);
        if (localAddress != null) {
            addrs = localAddress.getAddress();
        }
        return addrs;
    }

    @Override
    public int getLocalPort() {
        if (!isBound()) {
            return -1;
        }
        int port = -1;
        InetSocketAddress localAddress = getSocketName(udtSocket);
        if (localAddress != null) {
            port = localAddress.getPort();
        }
        return port;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        if (!isBound()) {
            return null;
        }
        return getSocketName(udtSocket);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isOutputShutdown()) {
            throw new SocketException("Socket output is shutdown");
        }
        if (outputStream == null) {
            throw new SocketException("Socket output is null");
        } else {
            Logger2.debug("UDTSocket", "UDT socket get outputStream.");
        }
        return outputStream;

    }

    @Override
    public int getPort() {
        if (!isConnected()) {
            return 0;
        }
        int port = 0;
        InetSocketAddress peerAddress = getPeerSocketName();
        if (peerAddress != null) {
            port = peerAddress.getPort();
        }
        Logger2.debug("UDTSocket", "getPort=" + port);
        return port;
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        int size = 0;
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 6);
            if (o instanceof Integer) {
                size = (Integer) o;
            }
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "getReceiveBufferSize. error.");
            throw new SocketException(e.getMessage());
        }
        return size;

    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        if (!isConnected()) {
            return null;
        }
        return getPeerSocketName();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        boolean reuseAddr = false;
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 17);
            reuseAddr = (Boolean) o;
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "getReuseAddress. error.");
            throw new SocketException(e.getMessage());
        }
        return reuseAddr;
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        int size = 0;
        Logger2.debug("UDTSocket", "getSendBufferSize. size.");
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 5);
            if (o instanceof Integer) {
                size = (Integer) o;
            }
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "getSendBufferSize. error.");
            throw new SocketException(e.getMessage());
        }
        return size;
    }

    @Override
    public int getSoLinger() throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        int soltime;
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 7);
            if (o instanceof Integer) {
                soltime = (Integer) o;
            } else {
                soltime = -1;
            }
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "getSoLinger. error.");
            throw new SocketException(e.getMessage());
        }
        return soltime;
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {

        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }

        int soTime = 0;
        try {
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 16);
            if (o instanceof Integer) {
                if (((Integer) o) == -1) {
                    soTime = 0;
                } else {
                    soTime = (Integer) o;
                }
            } else {
                soTime = 0;
            }
        } catch (UDT_JNI.UDTException e) {
            Logger2.failure("UDTSocket", "getSoTimeout. error.");
            throw new SocketException(e.getMessage());
        }
        return soTime;
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public int getTrafficClass() throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public boolean isBound() {
        return bound;
    }

    @Override
    public boolean isClosed() {
        synchronized (closeLock) {
            if (closed) {
                return true;
            }
            int udtStatus;
            try {
                udtStatus = udtJni.udt_getsockstate(udtSocket);
            } catch (UDT_JNI.UDTException e) {
                Logger2.error("UDTSocket", "isClosed().get status failure.", e);
                return false;
            }
            return udtStatus == UDTSTATUS.UDT_CLOSED.ordinal();
        }
    }

    @Override
    public boolean isConnected() {
        int udtStatus;
        try {
            udtStatus = udtJni.udt_getsockstate(udtSocket);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "isConnected().get status failure.", e);
            return false;
        }
        return udtStatus == UDTSTATUS.UDT_CONNECTED.ordinal();
    }

    @Override
    public boolean isInputShutdown() {
        return inputShutdown;
    }

    @Override
    public boolean isOutputShutdown() {
        return outputShutdown;
    }

    /**
     * Reads level-1 option 27. A native error prints the stack trace and returns false.
     */
    public boolean getBooleanSockOpt() {
        Object booleanSockOpt = null;
        try {
            booleanSockOpt = udtJni.udt_getsockopt(udtSocket, 1, 27);
        } catch (UDT_JNI.UDTException e) {
            e.printStackTrace();
            return false;
        }

        return (boolean) booleanSockOpt;
    }

    /**
     * Signals the native MTU-complete event, waits 500 ms, then writes 0 to level-0 option 30; an
     * interrupt during the wait ends the wait early and the thread's interrupt flag is restored.
     */
    public void completeMtuNegotiation(){
        try {
            udtJni.set_edt_mtu_complete_event(udtSocket);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            udtJni.udt_setsockopt(udtSocket, 0, 30, 0);
        } catch (UDT_JNI.UDTException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        throw new SocketException("Urgent data not supported");
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        Logger2.debug("UDTSocket", "setReceiveBufferSize size " + size);
        if (size <= 0) {
            throw new IllegalArgumentException("invalid receive size");
        }
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        try {
            udtJni.udt_setsockopt(udtSocket, 1, 6, size);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "setReceiveBufferSize error", e);
            throw new SocketException(e.getMessage());
        }

    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        try {
            udtJni.udt_setsockopt(udtSocket, 1, 17, reuse);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "setReuseAddress error", e);
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        if (size <= 0) {
            throw new IllegalArgumentException("negative send size");
        }
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        try {
            udtJni.udt_setsockopt(udtSocket, 1, 5, size);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "setSendBufferSize error", e);
            throw new SocketException(e.getMessage());
        }

    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        throw new SocketException("Not implement in udt_jni.cpp");
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        }
        if (timeout == 0) {// 0:infinite timeout
            timeout = -1;
        }

        try {
            // If the first write throws, option 15 is left unchanged.
            udtJni.udt_setsockopt(udtSocket, 1, 16, timeout * 1);
            udtJni.udt_setsockopt(udtSocket, 1, 15, timeout * 1);
            Logger2.debug("UDTSocket", "set so time out=" + timeout);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "setReuseAddress error", e);
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        throw new SocketException("Option not implemented in UDT");
    }

    @Override
    public void shutdownInput() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isInputShutdown()) {
            throw new SocketException("Socket input is already shutdown");
        }
        inputStream.close();
        inputShutdown = true;

    }

    @Override
    public void shutdownOutput() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isOutputShutdown()) {
            throw new SocketException("Socket output is already shutdown");
        }
        outputStream.close();
        outputShutdown = true;
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (endpoint == null) {
            throw new IllegalArgumentException("connect: The address can't be null");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("connect: timeout can't be negative");
        }
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (isConnected()) {
            throw new SocketException("already connected");
        }
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new IllegalArgumentException("Unsupported address type");
        }
        InetSocketAddress epoint = (InetSocketAddress) endpoint;
        InetAddress addr = epoint.getAddress();
        validateAddress(addr, "connect");
        // An unresolved endpoint has a null address, which validateAddress lets through, so this
        // check is what rejects it.
        if (epoint.isUnresolved()) {
            throw new UnknownHostException(epoint.getHostName());
        }
        try {
            // The third argument is the length of the host name; getHostName may need a reverse
            // lookup.
            udtJni.udt_connect(udtSocket, epoint, addr.getHostName().length());
            Logger2.debug("UDTSocket", "UDT socket connected.");

            Logger2.debug("UDTSocket", "test get option. RCVTIMEO=" + getIntSockOpt() + ",MAXBW=" + getLongSockOpt());

            // Marking the socket bound here lets getLocalPort and getLocalAddress query the native
            // name after a connect that had no explicit bind.
            bound = true;

            // Both wrappers share udtJni and udtSocket. They are created only after udt_connect
            // returns, so the stream getters never hand them out before a connection.
            inputStream = new UDTInputStream(udtJni, udtSocket);
            outputStream = new UDTOutputStream(udtJni, udtSocket);
        } catch (UDT_JNI.UDTException e) {
            Logger2.error("UDTSocket", "connect error", e);
            close();
            throw new IOException(e);
        }
    }
}
