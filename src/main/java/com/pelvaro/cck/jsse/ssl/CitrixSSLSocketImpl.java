/*
 * Presents a CitrixSSLSocket as a java.net SocketImpl, so a plain Socket can run its calls through
 * that socket. The ctxfactory field is set from outside
 * (CitrixSSLSocketImplFactory.createSocketImpl does this), then create(true) asks it for the
 * delegate socket. Stream access, connect, bind, available and close all forward to that delegate,
 * so create must succeed before any of them. Accept and listen throw IOException. Option set/get
 * and urgent data are only logged, and getOption returns null.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

import javax.net.ssl.SSLException;

/**
 * SocketImpl that delegates to a CitrixSSLSocket created by the linked factory.
 */
public class CitrixSSLSocketImpl extends SocketImpl
{
    /**
     * Must be assigned before create() runs, because create dereferences it to build the delegate.
     */
    CitrixSSLSocketFactory ctxfactory;

    /**
     * Stays null until create(true) succeeds; every forwarding method calls through it.
     */
    private CitrixSSLSocket ctxsocket;

    @Override
    protected void accept(SocketImpl si) throws IOException
    {
        // not yet implemented

        throw new IOException("Server sockets are not supported");
    }

    @Override
    protected int available() throws IOException
    {
        return ctxsocket.available();
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException
    {
        InetSocketAddress adr = new InetSocketAddress(host, port);
        ctxsocket.bind(adr);
    }

    @Override
    protected void close() throws IOException
    {
        ctxsocket.close();
    }

    @Override
    protected void connect(String hostname, int port) throws IOException
    {
        // The name is resolved here, before the delegate is involved, so an unknown host fails in
        // getByName with an UnknownHostException.
        InetAddress addr = InetAddress.getByName(hostname);
        InetSocketAddress adr = new InetSocketAddress(addr, port);
        ctxsocket.connect(adr);
    }

    @Override
    protected void create(boolean stream) throws IOException
    {
        // create(false) throws and leaves ctxsocket null, so no datagram socket is ever built.
        if (!stream)
        {
            throw new SSLException("UDP sockets are not supported");
        }

        if (CCK.isDebugEnabled())
        {
            Debug.logd("CitrixSSLSocketImpl.create() enter");
        }
        // create socket based on underlying custom SocketFactory
        ctxsocket = (CitrixSSLSocket)this.ctxfactory.createSocket();

        // Only reads the delegate's config and connection state for logging; nothing is changed.
        if (CCK.isDebugEnabled())
        {
            CCKConfig lowercfg = ctxsocket.getConfig();
            Debug.logd("creating socket based on lower CitrixSSLSocket@%s", System.identityHashCode(ctxsocket));
            Debug.logd("config       CCKConfig@%s", System.identityHashCode(lowercfg));
            Debug.logd("common name  %s", lowercfg.getPeerCommonName());
            Debug.logd("cert handle  %s", lowercfg.getClientCertificateHandle());
            Debug.logd("lower is %sconnected", ctxsocket.isConnected() ? "" : "NOT ");
        }
    }

    public CitrixSSLSocketFactory getFactory()
    {
        return ctxfactory;
    }

    @Override
    protected InputStream getInputStream() throws IOException
    {
        return ctxsocket.getInputStream();
    }

    @Override
    public Object getOption(int optID) throws SocketException
    {
        Debug.logd("Trying to get option (%d)", optID);
        // No option values are kept, so every option ID, known or not, yields null.
        return null;
    }

    @Override
    protected OutputStream getOutputStream() throws IOException
    {
        return ctxsocket.getOutputStream();
    }

    public CitrixSSLSocket getSocket()
    {
        return ctxsocket;
    }

    @Override
    protected void listen(int backlog) throws IOException
    {
        // not yet implemented

        throw new IOException("Server sockets are not supported");
    }

    @Override
    protected void sendUrgentData(int data) throws IOException
    {
        // not supported

        Debug.logd("Trying to send urgent data (%d)", data);
    }

    @Override
    public void setOption(int optID, Object value) throws SocketException
    {
        // The value is discarded; no option reaches the delegate.
        Debug.logd("Trying to set option (%d)", optID);
    }

    @Override
    protected void connect(InetAddress host, int port) throws IOException
    {
        InetSocketAddress adr = new InetSocketAddress(host, port);
        ctxsocket.connect(adr);
    }

    @Override
    protected void connect(SocketAddress remoteAddr, int timeout) throws IOException
    {
        // The caller's timeout is passed through unchanged; the host/port connect overloads give
        // none.
        ctxsocket.connect(remoteAddr, timeout);
    }
}
