/*
 * Implements a client-mode SSLSocket whose TLS work is done by native code tied to a per-socket
 * context handle, while socket options and raw I/O go through a wrapped lower Socket. The
 * constructor creates the native context, and connect() sets the peer policy address before
 * connecting the lower socket and passes trust settings to the native context afterwards.
 * startHandshake(), or the first call to getInputStream, getOutputStream or getSession, loops over
 * nativeHandshake, moving bytes between the lower streams and two 8192-byte buffers shared with
 * the native side. On success it builds the encrypted streams, caches the session through the
 * factory and notifies listeners. The context is destroyed on close or on a handshake failure, and
 * a destruction requested while a handshake is running is deferred until it ends.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class CitrixSSLSocket extends SSLSocket {

	// native method declarations - for internal use ONLY
	private native int nativeContextInitialise();
	/**
	 * Hands the trust-all flag and the factory to the native context; the factory is later asked
	 * for client certificates during the handshake, and a non-zero return is treated as a failure
	 * status by checkStatus.
	 */
	private native int nativeContextSetParams(long contextHandle, boolean trustall, CitrixSSLSocketFactory factory);
	private native int nativeContextDestroy();
	private native int nativeDoCertEnumeration(long contextHandle);
	private native int nativeHandshake(long contextHandle);
	private native String nativeGetCipherByPriority(int priority);
	
	/**
	 * Static, but works on the given context, so it only makes sense once the context exists.
	 */
	private static native int nativeGetSessionByteOverhead(long contextHandle);
	
	// native context handle for SDK
	private long			contextHandle				= 0;
	   
	// input buffer and length
	private byte[]			inputBuffer					= new byte [8192];
	/**
	 * Number of valid bytes in inputBuffer for the next nativeHandshake call; driveHandshake sets
	 * it after a lower read, or to 0 when no new input is offered.
	 */
	private int				inputLength					= 0;
	// output buffer and length
	private byte[]			outputBuffer				= new byte [8192];
	/**
	 * Read by driveHandshake after each nativeHandshake call to decide how many outputBuffer bytes
	 * to send; no Java code in this class assigns it, so its value comes from the native side.
	 */
	private int				outputLength				= 0;

	// current session
	private CitrixSSLSession session;

    // list of handshake listeners
	private ArrayList<HandshakeCompletedListener> handshakeListeners = null;
	
	// state flags for the socket
	private boolean			handshakeInProgress			= false;
	/**
	 * Set when destroyContext is called during a handshake; destroyIfPending acts on it once the
	 * handshake has finished.
	 */
	private boolean			destroyPending				= false;
	
	// trust properties
	private SslsdkConfig	config;
	/**
	 * Kept so that postConnect and startHandshake can pass the same flag to the native context
	 * that the constructor received.
	 */
	private boolean			trustAll;
	// certificate error raised by the trust managers during the handshake
	CertificateException trustException							= null;
	
	// other properties
	private X509Certificate[]	peerCertificates;
	
	// input and output streams
	private InputStream				lowerInput;
	private OutputStream			lowerOutput;
	/**
	 * The stream wrappers stay null until a handshake succeeds; getInputStream and getOutputStream
	 * rely on that to report an unconnected socket.
	 */
	private CitrixSSLInputStream		sslInput;
	private CitrixSSLOutputStream	sslOutput;

	// lower socket
	private Socket					lowerSocket;
	/**
	 * Supplies client certificates, the session-reuse setting and the session cache; it is also
	 * passed down to the native context.
	 */
	private CitrixSSLSocketFactory	factory;
	
	// constructor used when connecting (incomplete until connected to a remote server)
	CitrixSSLSocket(Socket lower, SslsdkConfig config, boolean trustall, CitrixSSLSocketFactory factory2) throws IOException {
		// The lower socket may or may not already be connected; if it is not, the native
		// parameters are set later by connect() through postConnect.
		if (Debug.isON) Debug.logd("CitrixSSLSocket() enter");
		// the lower socket is stored as is
		lowerSocket		= lower;
		if(lowerSocket.isConnected()) {
			lowerInput		= lowerSocket.getInputStream();
			lowerOutput		= lowerSocket.getOutputStream();
		}

		sslInput				= null;
		sslOutput				= null;
		
		this.config		= config;
		session			= null;
		
		// store trustall flag
		trustAll		= trustall;
		factory			= factory2;
		
		// create and populate SDK context
		if (Debug.isON) Debug.logd("----- *** creating SDK context *** -----");
		// A non-zero status here is passed to CitrixSSLException.checkStatus, so a context that
		// fails to initialise never yields a usable socket.
		int result = nativeContextInitialise();
		CitrixSSLException.checkStatus(result);

	    if (Debug.isON) {
	    	Debug.logd("creating socket based on lower Socket@%s", System.identityHashCode(lowerSocket));
	    	Debug.logd("context      0x%08X", contextHandle);
	    	Debug.logd("common name  %s", config.getCommonName());
	    	Debug.logd("cert handle  %s", config.getPeerName());
	    	Debug.logd("trust all    %s",trustall ? "yes":"no");
	    	Debug.logd("factory      %s", factory2);
	    	Debug.logd("config       com.pelvaro.sdk.ssl.androidnative.SslsdkConfig@%s", System.identityHashCode(config));
	    	Debug.logd("lower        %s (%s)", lowerSocket, lowerSocket.isConnected() ? "connected" : "NOT connected");
	    }

		// For an already connected lower socket the peer address and port are known now, so the
		// policy and native parameters are set at once instead of in preConnect/postConnect.
		if(lowerSocket.isConnected()) {
			lowerInput		= lowerSocket.getInputStream();
			lowerOutput		= lowerSocket.getOutputStream();
			
			// Set up the policy
			InetAddress peerAddress = lowerSocket.getInetAddress();
			config.setPolicyAddress(contextHandle, peerAddress.getAddress(), lowerSocket.getPort());
			
			if (Debug.isON) {
				Debug.logd("calling contextSetParam(0x%08X, %b, %s)", contextHandle, trustall, factory);
			}
			// The instance checkStatus is used here, so a failure destroys the context before the
			// exception leaves the constructor.
			result = nativeContextSetParams(contextHandle, trustall, factory);
			
			if(Debug.isON) Debug.logd("result is %d", result);
			checkStatus(result);
		} else {
			lowerInput		= null;
			lowerOutput		= null;
		}
		
	    if (Debug.isON) Debug.logd("new native context is 0x%08X", contextHandle);		
	}
	
	/**
	 * Runs the native handshake state machine until it returns a non-negative status, which is
	 * returned unchanged; 0 means success and any positive value is left for checkStatus to
	 * report. Each round first flushes the output the native side produced, then acts on the
	 * status: -1 needs more peer data, -2 wants a client certificate, -3 is a fatal internal
	 * error, and any other negative value simply loops again.
	 */
	private int driveHandshake(long handle, InputStream input_stream, OutputStream output_stream) throws IOException {
		
	    // Will be set to a non-negative value when the handshake is complete
	    int status = 0;
	    
	    do {
	        // -------- DRIVE THE HANDSHAKE --------

	        // Drive the handshake, get back the result
	    	synchronized (this) {
	        	// The native call runs under the socket monitor, so destroyContext and the other
	        	// synchronized members cannot run alongside it; the monitor is released between
	        	// rounds while this thread blocks on the lower streams.
	        	status = nativeHandshake(handle);
			}
	    	if (Debug.isON) Debug.logd("nativeHandshake returned code %d and output %d bytes", status, outputLength);
	    	
	    	// Write any pending output data to the lower socket
	        if(outputLength > 0) {
	    	    if (Debug.isON) Debug.logd("[writing out %d bytes]", outputLength);
	            // Output is sent before reading, because the peer may be waiting for exactly these
	            // bytes before it answers the read below.
	            output_stream.write(outputBuffer, 0, outputLength);
	        }

	        if(status == -1) {
	            // -------- READ THE RESULTING DATA --------
	    	    if (Debug.isON) Debug.logd("[Reading from lower]");
	            // Reads at most 8192 bytes; a read of 0 is accepted and handed to the native side
	            // as empty input, while end of stream (-1) aborts the handshake.
	            inputLength = input_stream.read(inputBuffer, 0, inputBuffer.length);
	            // check for error in reading lower socket
	            if(inputLength < 0) throw new CitrixSSLException("Reading from peer failed");
	        } 
	        else if(status == -2) {
	    		// Set the alias as indicated by the key manager's callback 
	    		// then give the native code to enumerate the certificates in the keystore (if required)
	        	if(Debug.isON) Debug.logd("Native reported a cert is wanted");
	        	// The factory is given the first chance to pick a client certificate; only when it
	        	// reports false does the native side enumerate certificates itself, and a failing
	        	// enumeration ends the handshake through checkStatus.
	        	if(factory.setClientCertificate(this, handle) == false) {
		    		// Key managers didn't offer any
		    		if(Debug.isON) Debug.logd("Key managers didn't offer any, give enumeration a chance");
		    		checkStatus(nativeDoCertEnumeration(handle));
	        	}
	        	// Now let the native code continue
	    		inputLength = 0;
	        }
	        else if(status == -3) {
	        	throw new CitrixSSLException("[internal] native cannot find fields");
	        }
	    } while (status<0);
	    // Non-negative here: for example, a status of 0 on the third round after two -1 rounds
	    // returns 0 and lets startHandshake continue.
	    return status;
	}

	// called after socket is connected in order to pass the trust settings to the native context
	private void postConnect(InetSocketAddress peersock) throws IOException {
		if (Debug.isON) Debug.logd("CitrixSSLSocket.postConnect() lower is %s", lowerSocket);

		// Streams are fetched only if the constructor did not already obtain them, that is, when
		// the lower socket was unconnected at construction.
		if (lowerInput == null) {
	        lowerInput = lowerSocket.getInputStream();
	    }
		if (lowerOutput == null) {
	        lowerOutput = lowerSocket.getOutputStream();
	    }

		// set the native context parameters
		int result =
			nativeContextSetParams(contextHandle, trustAll, factory);
		
		if (Debug.isON) {
			Debug.logd(String.format("CitrixSSLSocket.postConnect (result is %d)", result));
			Debug.logd(String.format("Socket is %sconnected", lowerInput!=null && lowerOutput!=null ? "" : "NOT "));
		}
		
		// A non-zero result destroys the context and throws, so a failed connect leaves no live
		// context behind.
		if (result != 0) {
			checkStatus(result);
		}
	}
	
	/**
	 * Synchronized so that destroyContext, which is also synchronized, sees the current flag when
	 * deciding whether to defer.
	 */
	private synchronized void setHandshakeInProgress(boolean progress) {
		handshakeInProgress = progress;
	}
	
	/**
	 * Destroys the native context right away unless a handshake is in progress, in which case it
	 * only sets destroyPending so that the native state is not freed under driveHandshake. A
	 * positive result from nativeContextDestroy also invalidates the current session; when the
	 * handle is already 0 nothing happens.
	 */
	private synchronized void destroyContext() {
		
		if(contextHandle != 0) {
			if (!handshakeInProgress) {
				if (Debug.isON) Debug.logd("CitrixSSLSocket.destroyContext() destroying context...");
				int destroyed = nativeContextDestroy();
				if (destroyed > 0 && session != null) {
					session.invalidate();
				}
			} else {
				if (Debug.isON) Debug.logd("CitrixSSLSocket.destroyContext() postponing destruction of context");
				destroyPending = true;
			}
		} else {
			if (Debug.isON) Debug.logd("CitrixSSLSocket.destroyContext(): context is already destroyed. Do nothing");
		}
	}
	
	// called before socket is connected in order to set the peer address in the native SDK context
	private void preConnect(InetSocketAddress peersock) throws IOException {
		if (Debug.isON) {
			Debug.logd("CitrixSSLSocket.preConnect() lower is %s", lowerSocket);
			Debug.logd("common name is [%s]", config.getCommonName());
		}
	    // An unresolved InetSocketAddress gives a null address, so the policy then receives null
	    // bytes together with the port.
	    InetAddress requested = peersock.getAddress();
	    // Must run before the lower socket connects, because connect() calls it first so the
	    // native policy knows the peer before the trust parameters are set in postConnect.
	    config.setPolicyAddress(contextHandle, requested != null ? requested.getAddress() : null, peersock.getPort());
	}

	// internal call to notify all HandshakeCompletedListeners
	private void notifyHandshakeCompleted() {
		if(handshakeListeners != null) {
			HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
			ArrayList<HandshakeCompletedListener> listeners;
			synchronized (this) {
				// The listener list is copied under the lock and the callbacks run outside it, so
				// a listener may add or remove listeners without disturbing the loop and without
				// holding the socket monitor.
				listeners = new ArrayList<HandshakeCompletedListener>(handshakeListeners);
			}
			for(HandshakeCompletedListener l : listeners) {
				l.handshakeCompleted(event);
			}
		}
	}
	/**
	 * Called in the finally blocks of startHandshake and renegotiate, after the in-progress flag
	 * is cleared, so a deferred destroy now really takes place.
	 */
	synchronized void destroyIfPending() {
		if(destroyPending) {
			destroyContext();
		}
	}
	
	/**
	 * Zero is success and returns silently; any other status destroys the context before throwing,
	 * unless a handshake is running, in which case destruction is deferred.
	 */
	void checkStatus(int result) throws IOException {
	    if(result != 0) {
	      destroyContext();
	      switch(result) {
	          // Statuses 61 and 62 are reported as an unverified peer, so callers can tell trust
	          // failures from other errors, which carry the raw status inside CitrixSSLException.
	          case 61:
	          case 62: {
	            throw new SSLPeerUnverifiedException("Check that all CAs are compliant and are installed properly");
	          }
	          default: {
	        	throw new CitrixSSLException("Status check failed (status " + result + ")", null, result);
	          }
	        }
	    }
	}
		
	void setPeerCertificates(X509Certificate[] peerCertificates) {
	    this.peerCertificates = peerCertificates;
	}
	
	// internal interface to get the native context handle
	synchronized long getContextHandle() { return contextHandle; }
	X509Certificate[] getPeerCertificates() { return peerCertificates; }
	
	// Start the handshake if there is no session yet
	synchronized void ensureHandshake() throws IOException {
		// Only the first caller runs the handshake; because this method is synchronized,
		// concurrent callers wait and then see the session that was set.
		if(session == null) {
			startHandshake();
		}
	}
	
	// Extension: get common name currently used in TLS handshake
    public String getCommonName() {
    	return config.getCommonName();
    }

    // Extension: get common name of the peer (same value as getCommonName())
    public String getPeerCommonName() {
    	return config.getCommonName();
    }
    
    /**
     * Returns whatever the native side reports for this context; no check of contextHandle is made
     * here.
     */
    public int getProtocolOverhead() {
    	return nativeGetSessionByteOverhead(contextHandle);
    }

    //
    // Java implementation
    //
    
	// Extension: set common name currently used in TLS handshake
    public void setCommonName(String name) throws CitrixSSLException {
    	config.setCommonName(name);
    }

    // Extension: set common name of the peer
    public void setPeerCommonName(String name) throws CitrixSSLException {
    	config.setCommonName(name);
    }
    
	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
		synchronized (this) {
			if(listener != null) {
				if(handshakeListeners == null) {
	    			handshakeListeners = new ArrayList<HandshakeCompletedListener>(1);
				}
	    		handshakeListeners.add(listener);
			}
		}
	}

	@Override
	public void bind(SocketAddress address) throws IOException {
		lowerSocket.bind(address);
	}

	@Override
	public void close() throws IOException {
		if (Debug.isON) Debug.logd("CitrixSSLSocket.close() closing socket and invalidating session");
		// The session is invalidated before the streams and the lower socket are closed.
		if (session != null && session.isValid()) {
			// invalidate the session
			session.invalidate();
		}
		if(sslInput != null) {
			sslInput.close();
		}
		if(sslOutput != null) {
			sslOutput.close();
		}
		lowerSocket.close();
		if (Debug.isON) Debug.logd("----- *** destroying SDK context *** -----");
		// Goes last; if a handshake is running at this point, the actual destruction is deferred
		// until it finishes.
		destroyContext();
	}
	
	@Override
	public void connect(SocketAddress peersock) throws IOException {
		if (Debug.isON)  {
			InetSocketAddress inetsock = (InetSocketAddress)peersock;
			Debug.logd("CitrixSSLSocket.connect2() lower %s connected", lowerSocket.isConnected() ? "already" : "NOT");
			Debug.logd("connecting to [%s:%d]...", inetsock.getHostString(), inetsock.getPort());
		}
		
		// A non-Inet SocketAddress fails this cast with ClassCastException before any connect
		// attempt.
		InetSocketAddress inetsock = (InetSocketAddress)peersock;
		
		// Do local connectivity pre-connect
		preConnect(inetsock);
		
		// do the connect
		lowerSocket.connect(peersock);
		
		// Do local connectivity post-connect
		postConnect(inetsock);
	}

	@Override
	public void connect(SocketAddress remoteAddr, int timeout) throws IOException {

		// Checked here only; the untimed connect overload has no such null check and would fail on
		// a null address when it is cast and used.
		if(remoteAddr == null) {
			throw new IllegalArgumentException("Invalid remote address provided");
		}

		if (Debug.isON) {
			InetSocketAddress inetsock = (InetSocketAddress)remoteAddr;
			Debug.logd("CitrixSSLSocket.connect1() lower %s connected", lowerSocket.isConnected() ? "already" : "NOT");
			Debug.logd("connecting to [%s:%d]...", inetsock.getHostString(), inetsock.getPort());
		}
		
		// local connectivity pre-connect
		InetSocketAddress inetsock = (InetSocketAddress)remoteAddr;
		preConnect(inetsock);

		// do the connect
		lowerSocket.connect(remoteAddr, timeout);

		// local connectivity post-connect
		postConnect(inetsock);
	}

	@Override
	public SocketChannel getChannel() {
		return lowerSocket.getChannel();
	}

	@Override
	public boolean getEnableSessionCreation() {
		return true;
	}

	@Override
	public String[] getEnabledCipherSuites() {
		// A zero handle yields an empty array instead of a native call.
		if(0 == contextHandle) {
			Debug.loge("CitrixSSLSocket.getEnabledCipherSuites() attempt to get ciphersuites on invalid context!");
			return new String[] {};
		}
		ArrayList<String> list = new ArrayList<String>();
		int i = 0;
		// Asks the native side for suites by rising priority index until it returns null; for
		// example, with three suites indexes 0, 1 and 2 give names and index 3 gives null, so the
		// array has length 3.
		for(;;) {
			String name = nativeGetCipherByPriority(i);
			if(name == null) break;
			list.add(name);
			// next cipher is the next highest priority
			i++;
		}
		return list.toArray(new String[] {});
	}

	@Override
	public String[] getEnabledProtocols() {
		return config.getProtocols();
	}

	@Override
	public InetAddress getInetAddress() {
		return lowerSocket.getInetAddress();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// make sure the handshake has been done before handing out the stream
		ensureHandshake();
	    // Reached when the handshake ran earlier but never built the stream; a failing handshake
	    // throws from ensureHandshake before this line.
	    if(sslInput == null) throw new IOException("CitrixSSLSocket not connected");
		return sslInput;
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
	public boolean getNeedClientAuth() {
		return false;
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return lowerSocket.getOOBInline();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// make sure the handshake has been done before handing out the stream
		ensureHandshake();
	    if(sslOutput == null) throw new IOException("CitrixSSLSocket not connected");
	    return sslOutput;
	}

	@Override
	public int getPort() {
		return lowerSocket.getPort();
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

	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		return lowerSocket.getSendBufferSize();
	}

	@Override
	public SSLSession getSession() {
		// getSession() should wait for the handshake to complete
		try {
		    // Failures are only logged, so the returned session can be null after a failed
		    // handshake.
		    ensureHandshake();
		} catch(IOException e) {
			Debug.loge("citrixsslsocket: getSession: handshake failed due to: " + e);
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
		return getEnabledCipherSuites();
	}

	@Override
	public String[] getSupportedProtocols() {
		return SslsdkConfig.PROTOCOL_NAMES;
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
	public boolean getUseClientMode() {
		return true;
	}

	@Override
	public boolean getWantClientAuth() {
		return false;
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
		// True only after a successful handshake on a live context, not merely once the lower TCP
		// connection exists.
		return lowerSocket.isConnected() && contextHandle != 0 && session != null;
	}

	@Override
	public boolean isInputShutdown() {
		return lowerSocket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return lowerSocket.isOutputShutdown();
	}
	
	native String nativeGetActiveCipher();
	native String nativeGetActiveProtocol();

    @Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    	synchronized (this) {
    		// Removing a listener that was never added, or null, leaves the list unchanged.
    		if(handshakeListeners != null && listener != null) {
    		   	handshakeListeners.remove(listener);
    		}
		}
	}

	@Override
	public void sendUrgentData(int value) throws IOException {
		throw new IOException("sendUrgentData not supported");
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
		// nop
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
		// The requested suites are only logged; the suites in use stay as the native context
		// orders them.
		if (Debug.isON) Debug.logd("CitrixSSLSocket.setEnabledCipherSuites() enter");
		if(suites != null) {
			for(String suite : suites) {
				Debug.loge("client trying to enable cipher suite [%s]", suite);
			}
		}
		Debug.loge("doing nothing");
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
		if (Debug.isON) Debug.logd("CitrixSSLSocket.setEnabledProtocols() enter");
		if(protocols != null) {
			for(String protocol : protocols) {
				Debug.loge("client trying to enable protocol [%s]", protocol);
			}
		}
		Debug.loge("doing nothing");
	}

	@Override
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		lowerSocket.setKeepAlive(keepAlive);
	}

	@Override
	public void setNeedClientAuth(boolean need) {
		// nop
	}

	@Override
	public void setOOBInline(boolean oobinline) throws SocketException  {
		lowerSocket.setOOBInline(oobinline);
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		lowerSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		lowerSocket.setReceiveBufferSize(size);
	}

	@Override
	public void setReuseAddress(boolean reuse) throws SocketException {
		lowerSocket.setReuseAddress(reuse);
	}

	@Override
	public synchronized void setSendBufferSize(int size) throws SocketException {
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

	@Override
	public void setUseClientMode(boolean mode) {
	}

	@Override
	public void setWantClientAuth(boolean want) {
		// nop
	}

	@Override
	public void startHandshake() throws IOException {
		// carry out TLS handshake
		if (Debug.isON) Debug.logd("CitrixSSLSocket.startHandshake() initiating TLS handshake...");
		
		// The flag is raised before the handle is checked and is lowered again on the
		// invalid-context path.
		setHandshakeInProgress(true);
		if(0 == contextHandle) {
			setHandshakeInProgress(false);
			Debug.loge("attempt to handshake on invalid context!");
			throw new SSLHandshakeException("attempt to handshake on invalid context");
		}
		
		int result;
		
		// Set up the policy
		boolean doingReuse = factory.isSessionReuseEnabled();
		// With session reuse on, the peer address and port become the policy key; otherwise null
		// and 0 are passed.
		byte[] peerAddress = doingReuse ? lowerSocket.getInetAddress().getAddress() : null;
		int peerPort = doingReuse ? lowerSocket.getPort() : 0;		

		config.setPolicyAddress(contextHandle, peerAddress, peerPort);

		// Parameters are set again before every handshake, so the native context uses the current
		// trust flag and factory.
		nativeContextSetParams(contextHandle, trustAll, factory);

		try {
			trustException = null;

			// Driven over the raw lower streams, which must already be set by the constructor or
			// postConnect.
			result = driveHandshake(contextHandle, lowerInput, lowerOutput);

			// Trust managers called from native code during the handshake store their
			// CertificateException in trustException; it is cleared first and rethrown after the
			// loop so that the certificate error reaches the caller.
			if(trustException != null) {
				// native code will have thrown a certificate error but it will have been caught here
				if (Debug.isON) Debug.logd("a CertificateException was thrown by trust managers. Rethrowing...");
				throw trustException;
			}
		} catch (Exception e) {
			// destroy the context and re-throw
			destroyContext();
			Debug.loge("Exception thrown during handshake. Rethrowing inside IOException (if necessary): " + e);
			// Non-IOExceptions, such as CertificateException, are wrapped so the method only
			// declares IOException; every failure destroys the context first.
			if(e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(e);
			}
		} finally {
			// Clearing the flag before destroyIfPending lets a close() that came in during the
			// handshake now destroy the context.
			setHandshakeInProgress(false);
			destroyIfPending();
		}

		// A positive handshake status is turned into an exception here, after the flag is cleared,
		// so the context is destroyed immediately.
		checkStatus(result);

		// Construct our streams and flag our connected state on successful handshake
		sslInput = new CitrixSSLInputStream(this, lowerInput);
		// Both streams share this socket and its context; they are only created after a successful
		// handshake.
		sslOutput = new CitrixSSLOutputStream(this, lowerOutput);

		// remember this session to make future socket connections available
		session = CitrixSSLSocketFactory.cacheSession(config, this);
	    
	    // notify
		notifyHandshakeCompleted();
	}
	
	/**********************************************************************************************
	 *                                                                                            *
	 * Native renegotiation support                                                               *
	 *                                                                                            *
	 **********************************************************************************************/	
	void renegotiate() throws IOException {
		// carry out TLS renegotiation
		setHandshakeInProgress(true);
		// Unlike startHandshake, no policy address or native parameters are set again; the
		// existing context is reused as is.
		if(0 == contextHandle) {
			setHandshakeInProgress(false);
			Debug.loge("CitrixSSLSocket.doRenegotiation() attempt to renegotiate on closed socket!");
			throw new SocketException("attempt to renegotiate on closed socket");
		}
		
		int result;
		
		try {
			trustException = null;

			// Certificate callbacks and deferred destruction are handled exactly as in
			// startHandshake.
			result = driveHandshake(contextHandle, lowerInput, lowerOutput);

			if(trustException != null) {
				// native code will have thrown a certificate error but it will have been caught here
				if (Debug.isON) Debug.logd("CitrixSSLSocket.doRenegotiation() a CertificateException was thrown by trust managers. Rethrowing...");
				throw trustException;
			}
		} catch (Exception e) {
			// destroy the context and re-throw
			destroyContext();
			Debug.loge("CitrixSSLSocket.doRenegotiation() Exception thrown during renego. Rethrowing inside IOException (if necessary): " + e);
			if(e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(e);
			}
		} finally {
			setHandshakeInProgress(false);
			destroyIfPending();
		}

		// The existing streams are kept; only the cached session is replaced and listeners are
		// notified again.
		checkStatus(result);

		// remember this session to make future socket connections available
		session = CitrixSSLSocketFactory.cacheSession(config, this);
	    
	    // notify
		notifyHandshakeCompleted();
	}
}
