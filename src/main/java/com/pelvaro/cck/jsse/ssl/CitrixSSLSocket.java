package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class CitrixSSLSocket extends SSLSocket
{
    static final int MAX_IOBUF_SIZE = 8192;

    /**
     * Reported as the enabled list while the context is live; setEnabledCipherSuites() never
     * changes it.
     */
    String enabledCiphersuites[] = CCKConfig.CTX_SUPPORTED_CIPHERSUITES;
    private long context = 0;
    /**
     * Both buffers hold at most MAX_IOBUF_SIZE bytes; their fill lengths, ibufferlen and
     * obufferlen, are exchanged with the native handshake on each step.
     */
    private byte[] ibuffer = new byte[MAX_IOBUF_SIZE];
    private int ibufferlen = 0;
    private byte[] obuffer = new byte[MAX_IOBUF_SIZE];
    private int obufferlen = 0;
    private ArrayList<HandshakeCompletedListener> hkListeners = null;
    private boolean iamShaking = false;
    /**
     * Set when destroyContext() is called during a handshake; checkPostponed() acts on it after
     * the handshake ends.
     */
    private boolean doitLater = false;
    private X509Certificate savedClientCerts[]; // client certificates saved via saveClientCerts()
    // set when a trust manager throws during the handshake; rethrown once the
    // native handshake loop has returned
    CertificateException thrownInHandshake = null;

    private Socket lowerSocket;
    private InputStream lowerIn;
    private OutputStream lowerOut;
    private CitrixSSLInputStream upperIn;
    private CitrixSSLOutputStream upperOut;
    private CCKConfig config;
    private CitrixSSLSession session;
    private boolean trustAllServers;
    private CitrixSSLSocketFactory socketFactory;

    /**
     * Creates a client TLS socket layered over the given lower socket and
     * initialises its native context.
     *
     * @param lowerSocket
     * @param config
     * @param trustAllServers
     * @param socketFactory
     * @throws IOException
     */
    CitrixSSLSocket(final Socket lowerSocket, final CCKConfig config,
            final boolean trustAllServers,
            final CitrixSSLSocketFactory socketFactory) throws IOException
    {
        super();

        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket() enter");
        }

        this.lowerSocket = lowerSocket;
        if (this.lowerSocket.isConnected()) {
            lowerIn = this.lowerSocket.getInputStream();
            lowerOut = this.lowerSocket.getOutputStream();
        }

        upperIn = null;
        upperOut = null;

        this.config = config;
        this.session = null;
        this.trustAllServers = trustAllServers;
        this.socketFactory = socketFactory;

        // The native context must exist before connect() or startHandshake(), which both pass it
        // to the native layer; a failing status throws here.
        int status = nativeContextInitialise();
        CitrixSSLException.checkStatus(status);

        if (CCK.isDebugEnabled()) {
            Debug.logd("creating socket based on lower Socket@%s", System
                    .identityHashCode(lowerSocket));
            Debug.logd("context      0x%08X", context);
            Debug.logd("common name  %s", config.getPeerCommonName());
            Debug.logd("cert handle  %s", config.getClientCertificateHandle());
            Debug.logd("trust all    %s", trustAllServers ? "yes" : "no");
            Debug.logd("factory      %s", socketFactory);
            Debug.logd("config       com.pelvaro.jsse.ssl.CCKConfig@%s",
                    System.identityHashCode(config));
            Debug.logd("lower        %s (%s)",
                    lowerSocket,
                    lowerSocket.isConnected() ? "connected" : "NOT connected");
        }

        /*
         * Only take the lower streams if the lower socket is connected;
         * otherwise they are fetched later in connect()
         */
        if (this.lowerSocket.isConnected()) {
            lowerIn = this.lowerSocket.getInputStream();
            lowerOut = this.lowerSocket.getOutputStream();
        }
        else {
            lowerIn = null;
            lowerOut = null;
        }

        if (CCK.isDebugEnabled()) {
            Debug.logd("new native context is 0x%08X", context);
        }
    }

    /**
     * If it's not currently in use, destroy the native context, clean up it's
     * memory, and invalidate the session associated with it
     */
    private synchronized void destroyContext() {
        // A zero context means it was already destroyed or never created, so a second close is a
        // no-op.
        if (context != 0) {
            // startHandshake() and doRenegotiation() run the handshake, so
            // make sure we can't destroy while that's happening
            if (!iamShaking) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("CitrixSSLSocket.destroyContext() destroying context...");
                }
                // The session is invalidated only when the native destroy reports a positive
                // result.
                if (nativeContextDestroy() > 0) {
                    if (null != session) {
                        session.invalidate();
                    }
                }
            }
            else  {
                // can't destroy context if we're in the middle of a handshake
                // defer destruction until after this handshake has completed
                // by setting a flag that checkPostponed() can check
                if (CCK.isDebugEnabled()) {
                    Debug.logd("CitrixSSLSocket.destroyContext() postponing destruction of context");
                }
                // The flag is read by checkPostponed(), which the handshake paths call after
                // clearing iamShaking.
                doitLater = true;
            }
        }
        else {
            if (CCK.isDebugEnabled()) {
                Debug.logd("CitrixSSLSocket.destroyContext(): context is already destroyed. Do nothing");
            }
        }
    }

    @Override
    public boolean getEnableSessionCreation() {
        return true;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
    }

    @Override
    public boolean getNeedClientAuth() {
        return false;
    }

    @Override
    public boolean getUseClientMode() {
        return true;
    }

    @Override
    public void setNeedClientAuth(boolean flag) {
    }

    @Override
    public void setUseClientMode(boolean flag) {
    }

    @Override
    public boolean getWantClientAuth() {
        return false;
    }

    @Override
    public void setWantClientAuth(boolean flag) {
    }

    /**
     * Drives the handshake by pumping nativeHandshake() until it no longer
     * reports a negative status, passing data back and forth on the in and
     * out streams.
     *
     * Interaction with nativeHandshake() is synchronised.
     *
     * @param ctx - native context handle
     * @param in - the stream we read from, backed by the lowerSocket
     * @param out - the stream we write to, backed by the lowerSocket
     * @return the last status returned by nativeHandshake()
     * @throws IOException
     */
    private  int doBufferedHandshake(long  ctx, InputStream in, OutputStream out) throws IOException {
        int  status = 0;

        // TLS handshake loop
        do {

            // Only the native call is guarded; the blocking reads and writes on the lower streams
            // happen outside the lock so other synchronised methods are not held up by network
            // I/O.
            synchronized (this) {
                status = nativeHandshake(ctx);
            }

            if (CCK.isDebugEnabled()) {
                logHandshakeResult(status, obufferlen);
            }

            // Output produced by the native step is sent before any read, so the peer receives the
            // records it is waiting on before we block for its reply.
            if (obufferlen > 0) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("[writing out %d bytes]", obufferlen);
                }
                out.write(obuffer, 0, obufferlen);
            }

            if (status == -1) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("[Reading from lower]");
                }
                // A status of -1 means the native side needs more peer data; the read fills
                // ibuffer, whose length is kept in ibufferlen for the next nativeHandshake() call.
                ibufferlen = in.read(ibuffer, 0, ibuffer.length);
                // End of stream during the handshake leaves no way to finish it, so it is reported
                // as a failure rather than looped on.
                if (ibufferlen < 0) {
                    throw new CitrixSSLException("Reading from peer failed");
                }
            }
            else if (status == -2) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("Native reported a cert is wanted");
                }
                if (!socketFactory.getContext().setClientCertFromKMs(this, ctx)) {
                    if (CCK.isDebugEnabled()) {
                        Debug.logd("Key managers didn't offer any, give enumeration a chance");
                    }
                    assertCryptoKitResult(nativeDoCertEnumeration(ctx));
                }
                // Nothing new was read from the peer on this pass, so the input length is cleared
                // before the handshake is pumped again.
                ibufferlen = 0;
            }
            else if (status == -3) {
                throw new CitrixSSLException("[internal] native cannot find fields");
            }
        } while (status < 0);
        return status;
    }

    private static void logHandshakeResult(final int status, final int bytes)
    {
        String statusMessage = "Unknown";

        switch (status) {
        // The -1 status is labelled "Success" here, although the loop treats it as a request for
        // more peer data.
        case -1:
            statusMessage = "Success";
            break;
        case 0:
            statusMessage = "Complete";
            break;
        case -2:
            statusMessage = "WantClientCert";
            break;
        }
        Debug.logd("nativeHandshake returned %d bytes and status \"%s\" (%d)",
                bytes, statusMessage, status);
    }

    private void runListeners() {
        if (null != hkListeners) {
            HandshakeCompletedEvent event =
                    new HandshakeCompletedEvent(this, session);
            for (HandshakeCompletedListener l : hkListeners) {
                l.handshakeCompleted(event);
            }
        }
    }

    /**
     *
     * Synchronise setting iamShaking to indicate that we are or aren't
     * currently in a handshake.
     *
     * @param val - What to set iamShaking to
     */
    private synchronized void setIamShaking(final boolean val) {
        iamShaking = val;
    }

    @Override
    public void addHandshakeCompletedListener(
            final HandshakeCompletedListener listener)
    {
        synchronized(this) {
            if (null != listener) {
                if (null == hkListeners) {
                    hkListeners = new ArrayList<HandshakeCompletedListener>(1);
                }
                hkListeners.add(listener);
            }
        }
    }

    /**
     * Check the return code from one of the CK's API calls, that could have an
     * error code, that always has to be converted into an exception. Based
     * on than code you get a specific kind of exception.
     *
     * @param status
     * @throws IOException
     */
    void assertCryptoKitResult(final int status) throws IOException {
        // Zero is the only success value; any other status destroys the context before the
        // exception is built.
        if (status != 0) {
            // anything that failed tears down the context
            destroyContext();

            switch (status) {
            // Statuses 61 and 62 are reported as peer verification failures, pointing at the
            // installed CAs.
            case 61:
            case 62:
                throw new SSLPeerUnverifiedException(
                    "Check that all CAs are compliant and are installed properly");
            default:
                throw new CitrixSSLException("Status check failed "
                    + "(status " + status + ")", null, status);
            }
        }
    }

    /**
     * Return the number of bytes that the associated lower input streams
     * available() method would return) if there are some, 0 otherwise.
     */
    int available() throws IOException {
        int bytes = 0;
        if (null != lowerIn) {
            bytes = lowerIn.available();
        }
        return bytes;
    }

    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        lowerSocket.bind(localAddr);
    }

    /**
     * If we postponed destruction of the context, do it now
     * (if there was a call to destroyContext() during a handshake)
     *
     * Synchronized, since we're checking for a condition set in
     * destroyContext()
     */
    synchronized void checkPostponed() {
        if (doitLater) {
            destroyContext();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket.close() closing socket and "
                + "invalidating session");
        }

        // The session is invalidated before the streams and lower socket are closed, so it cannot
        // be reused for this connection.
        if (session != null && session.isValid()) {
            session.invalidate();
        }

        // the upper streams wrap the lower streams
        if (upperIn != null) upperIn.close();
        if (upperOut != null) upperOut.close();

        // Closing the lower socket comes before destroyContext(), so no I/O on the lower streams
        // can still be driving the native context when it is freed.
        lowerSocket.close();

        // the native context is destroyed after the lower socket is closed
        if (CCK.isDebugEnabled()) {
            Debug.logd("destroying context...");
        }
        destroyContext();
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout)
    throws IOException {

        int status = 0;

        if (remoteAddr == null) {
            throw new IllegalArgumentException("Invalid remote address provided");
        }

        // A non-InetSocketAddress address fails here with a ClassCastException.
        InetSocketAddress vsa = (InetSocketAddress)remoteAddr;
        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket.connect1() lower %s connected",
                    lowerSocket.isConnected() ? "already" : "NOT");
            Debug.logd("connecting to [%s:%d]...", vsa.getHostString(),
                    vsa.getPort());
        }

        // default the expected common name to the host being connected to
        if (null == config.getPeerCommonName()) {
            config.setPeerCommonName(vsa.getHostString());
        }

        // The policy is applied before the lower connect, so it is in place before any handshake
        // data flows.
        config.setPolicyAndRemotePeerForContext(context,
                vsa.getAddress() != null ? vsa.getAddress().getAddress() : null,
                vsa.getPort());

        // A non-negative timeout is passed on; a negative one leaves this connect on the lower
        // socket's default blocking behaviour.
        if (timeout >= 0) {
            lowerSocket.connect(remoteAddr, timeout);
        }
        else {
            lowerSocket.connect(remoteAddr);
        }

        // the lower streams are only available once the lower socket is connected
        if (lowerIn == null) {
            lowerIn = lowerSocket.getInputStream();
        }
        if (lowerOut == null) {
            lowerOut = lowerSocket.getOutputStream();
        }

        status = nativeContextSetParams(context, trustAllServers, socketFactory);

        if (CCK.isDebugEnabled()) {
            Debug.logd(String.format("Socket is %sconnected",
                    (lowerIn == null || lowerOut == null) ? "NOT " : ""));
        }

        // The status of setting native parameters is checked only after the lower streams are
        // taken, so a failure here still leaves the lower socket connected.
        assertCryptoKitResult(status);
    }

    void doRenegotiation() throws IOException {
        int status;

        // The flag is raised before reading the context, so a concurrent destroyContext()
        // postpones destruction instead of freeing the context under this handshake.
        setIamShaking(true);
        // The handle is copied once so the whole renegotiation works on a single context value
        // even if the field changes.
        long ctx = context;
        if (0 == ctx) {
            // The flag is cleared on this early exit too, otherwise later destroyContext() calls
            // would only ever postpone.
            setIamShaking(false);
            Debug.loge("CitrixSSLSocket.doRenegotiation() attempt to renegotiate on closed socket!");
            throw new SocketException("attempt to renegotiate on closed socket");
        }
        try {
            thrownInHandshake = null;
            status = doBufferedHandshake(ctx, lowerIn, lowerOut);
            // A trust manager failure is recorded in thrownInHandshake rather than thrown through
            // the native loop, so it is rethrown here once the loop has returned.
            if (thrownInHandshake != null) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("CitrixSSLSocket.doRenegotiation() a CertificateException was thrown by trust managers. Rethrowing...");
                }
                throw thrownInHandshake;
            }
        }
        catch (Exception e) {
            // Any failure in the handshake tears down the context; because iamShaking is still
            // set, the destruction is postponed until the finally block.
            destroyContext();
            Debug.loge("CitrixSSLSocket.doRenegotiation() Exception thrown during renego. Rethrowing inside IOException (if necessary): " + e);
            // Non-I/O exceptions, such as the CertificateException from the trust managers, are
            // wrapped so callers only see IOException.
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
        finally {
            // Clearing the flag must come before checkPostponed(); otherwise destroyContext()
            // would postpone again and the context would never be freed.
            setIamShaking(false);
            // only performed now the handshake is over
            checkPostponed();
        }

        // The status is checked only after the flag is cleared, so a failure here destroys the
        // context at once instead of postponing it.
        assertCryptoKitResult(status);

        session = socketFactory.getContext().createOrReuseSession(config, this);
        runListeners();
    }

    @Override
    public SocketChannel getChannel() {
        return lowerSocket.getChannel();
    }

    /**
     *
     * Returns the CCKConfig private to this connection
     *
     * @return this socket's CCKConfig
     */
    public CCKConfig getConfig()
    {
        return config;
    }

    /**
     *
     * Return the context handle for this connection. Always synchronised since
     * it can be set to zero on connection teardown
     *
     * @return the Crypto Kit context, or 0 if already closed.
     */
    synchronized long getContext()
    {
        return context;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        // A zero context means the socket was torn down; an empty list is returned instead of the
        // configured suites.
        if (0 == context) {
            Debug.loge("CitrixSSLSocket.getEnabledCipherSuites() attempt to get ciphersuites on invalid context!");
            // return an empty list rather than throw an exception
            return new String[0];
        }
        else {
            return enabledCiphersuites;
        }
    }

    @Override
    public String[] getEnabledProtocols() {
        return config.getEnabledProtos();
    }

    @Override
    public InetAddress getInetAddress() {
        return lowerSocket.getInetAddress();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // The stream is created lazily and then shared, so every caller reads through the same
        // buffered TLS layer.
        if (upperIn == null) {
            upperIn = new CitrixSSLInputStream(this, lowerIn);
        }
        return upperIn;
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return lowerSocket.getKeepAlive();
    }

    @Override
    public InetAddress getLocalAddress() {
        return lowerSocket.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return lowerSocket.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return lowerSocket.getLocalSocketAddress();
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return lowerSocket.getOOBInline();
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (upperOut == null) {
            upperOut = new CitrixSSLOutputStream(this, lowerOut);
        }
        return upperOut;
    }

    public Principal[] getPeerCAHints(long ctx)
    {
        return nativeGetPeerCAHints(ctx);
    }

    public String getPeerCommonName() {
        return config.getPeerCommonName();
    }

    @Override
    public int getPort() {
        return lowerSocket.getPort();
    }

    /**
     * Exposes the number of bytes the TLS layer adds to the payload, as
     * obtained from the native session.
     *
     * @return number of bytes the current session adds to the payload of every
     * message
     */
    public int getProtocolOverhead() {
        return nativeGetSessionByteOverhead(context);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return lowerSocket.getReceiveBufferSize();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return lowerSocket.getRemoteSocketAddress();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return lowerSocket.getReuseAddress();
    }

    X509Certificate[] getSavedClientCerts() {
        // Null until saveClientCerts() has been called.
        return savedClientCerts;
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return lowerSocket.getSendBufferSize();
    }

    @Override
    public SSLSession getSession()
    {
        // If a SocketFactory did not do
        // the SSL Handshake before returning the socket, we need to do it now as per
        // the requirements of the APIs.
        try {
            // Handshake failures are only logged here, so the caller gets null when no session
            // could be established.
            startHandshakeIfNeeded();
        }
        catch (IOException e) {
            Debug.loge( "citrixsslsocket: getSession: handshake failed due to: " + e );
        }
        return session;
    }

    @Override
    public int getSoLinger() throws SocketException {
        return lowerSocket.getSoLinger();
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return lowerSocket.getSoTimeout();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CCKConfig.CTX_SUPPORTED_CIPHERSUITES;
    }

    @Override
    public String[] getSupportedProtocols() {
        return CCKConfig.CTX_SUPPORTED_PROTOS;
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return lowerSocket.getTcpNoDelay();
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return lowerSocket.getTrafficClass();
    }

    @Override
    public boolean isBound() {
        return lowerSocket.isBound();
    }

    @Override
    public boolean isClosed() {
        return lowerSocket.isClosed();
    }

    @Override
    public boolean isConnected() {
        // A socket counts as connected only after the lower connect, with a live native context
        // and a completed handshake.
        return lowerSocket.isConnected() && context != 0 && session != null;
    }

    @Override
    public boolean isInputShutdown() {
        return lowerSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return lowerSocket.isOutputShutdown();
    }

    @Override
    public void removeHandshakeCompletedListener(
            final HandshakeCompletedListener listener)
    {
        synchronized(this) {
            if (null != hkListeners && null != listener) {
                hkListeners.remove(listener);
            }
        }
    }

    void saveClientCerts(X509Certificate[] certs) {
        this.savedClientCerts = certs;
    }

    @Override
    public void sendUrgentData(int value)
        throws IOException {
        throw new IOException("sendUrgentData not supported");
    }

    /**
     * Sets the peer common name, "CN", held in the config.
     *
     */
    public void setCommonName(final String commonName) throws CitrixSSLException {
        config.setPeerCommonName(commonName);
    }

    @Override
    public void setEnabledCipherSuites(final String[] suites) {
        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket.setEnabledCipherSuites() enter");
        }
        // The requested suites are only logged; the enabled list is not changed.
        if ( null!=suites ) {
            for ( String suite : suites ) {
                Debug.logw("client trying to enable cipher suite [%s]. Ignored by the Crypto Kit",
                           suite);
            }
        }
    }

    @Override
    public void setEnabledProtocols(final String[] protocols)
    {
        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket.setEnabledProtocols() enter");
        }
        // A null list is rejected rather than treated as a request to clear the protocols.
        if (null == protocols) {
            throw new IllegalArgumentException("Null protocols list");
        }
        else {
            config.setEnabledProtos(protocols);
        }
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        lowerSocket.setKeepAlive(keepAlive);
    }

    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        lowerSocket.setOOBInline(oobinline);
    }

    /**
     * Sets the peer common name held in the config.
     *
     * @param commonName
     */
    public void setPeerCommonName(final String commonName)
        throws CitrixSSLException
    {
        config.setPeerCommonName(commonName);
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency,
            int bandwidth) {
        lowerSocket.setPerformancePreferences(connectionTime, latency,
                bandwidth);
    }

    @Override
    public synchronized void setReceiveBufferSize(int size)
        throws SocketException {
        lowerSocket.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        lowerSocket.setReuseAddress(reuse);
    }

    @Override
    public synchronized void setSendBufferSize(int size)
        throws SocketException {
        lowerSocket.setSendBufferSize(size);
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        lowerSocket.setSoLinger(on, timeout);
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        lowerSocket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        lowerSocket.setTcpNoDelay(on);
    }

    @Override
    public void setTrafficClass(int value) throws SocketException {
        lowerSocket.setTrafficClass(value);
    }

    /**
     * Initiates the SSL handshake with conditions/factors set from the config
     * (CAS, certs, etc.)
     */

    @Override
    public void startHandshake()
        throws IOException
    {
        int status = 0;

        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket.startHandshake() initiating TLS handshake...");
        }

        // As in doRenegotiation(), the flag is raised before the context is examined so a
        // concurrent destroy is deferred.
        setIamShaking(true);

        if (0 == context) {
            setIamShaking(false);
            Debug.loge("attempt to handshake on invalid context!");
            throw new SSLHandshakeException("attempt to handshake on invalid context");
        }

        // The peer address and port are passed to the native policy only when session reuse is
        // enabled; otherwise null and 0 are passed.
        final boolean sessEnabled = socketFactory.isSessionReuseEnabled();

        try {
            config.setPolicyAndRemotePeerForContext(context,
                sessEnabled ? lowerSocket.getInetAddress().getAddress() : null,
                    sessEnabled ? lowerSocket.getPort() : 0);

            // Parameters are set again here because startHandshake() can run without connect() having
            // been called on this socket.
            assertCryptoKitResult(nativeContextSetParams(context, trustAllServers, socketFactory));

            thrownInHandshake = null;
            status = doBufferedHandshake(context, lowerIn, lowerOut);
            if (thrownInHandshake != null) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("a CertificateException was thrown by trust managers. Rethrowing...");
                }
                throw thrownInHandshake;
            }
        }
        catch (Exception e) {
            destroyContext();
            Debug.loge("Exception thrown during handshake. Rethrowing inside IOException (if necessary): " + e);
            throw (e instanceof IOException) ?  (IOException) e : new IOException(e);
        }
        finally {
            setIamShaking(false);
            // only performed now the handshake is over
            checkPostponed();
        }

        assertCryptoKitResult(status);

        // create the streams now to be available for the application if needed
        if (upperIn == null) {
            upperIn = new CitrixSSLInputStream(this, lowerIn);
        }
        if (upperOut == null) {
            upperOut = new CitrixSSLOutputStream(this, lowerOut);
        }

        // The session is assigned last, after a successful status check, so isConnected() and
        // startHandshakeIfNeeded() only see a session once the handshake has completed.
        session = socketFactory.getContext().createOrReuseSession(config, this);
        runListeners();
    }

    /**
     * Runs {@link #startHandshake()} if no session has been established yet,
     * so that APIs needing a session (such as {@link #getSession()}) work even
     * when the handshake was not started explicitly.
     *
     * @throws IOException
     */
    synchronized void startHandshakeIfNeeded() throws IOException {

        // A null session means no handshake has completed yet; a completed one is not repeated.
        if (session == null) {
            startHandshake();
        }

    }

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        // -1 is passed as the timeout.
        connect(remoteAddr, -1);
    }

    native String nativeGetActiveCipher();

    /**
     * Creates the native context for this socket.
     * @return status code, checked by CitrixSSLException.checkStatus()
     */
    private native int nativeContextInitialise();
    private native int nativeContextSetParams( long ctx, boolean trustAll,
            CitrixSSLSocketFactory sockFactory );
    private native int nativeContextDestroy();
    private native String nativeGetCipherByPriority(int priority);
    private static native int nativeGetSessionByteOverhead(long ctx);

    /**
     * Driven by doBufferedHandshake()
     * @param context
     * @return handshake status
     */
    private native int nativeHandshake(final long context);
    native Principal[] nativeGetPeerCAHints(long ctx);
    private native int nativeDoCertEnumeration(long ctx);
    native String nativeGetActiveProtocol();
}
