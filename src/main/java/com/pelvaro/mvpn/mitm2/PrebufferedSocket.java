/*
 * Lets a client connection be handed on after its request head has already been read from it. Its
 * input stream first returns the saved bytes, then reads from the wrapped socket. Every other
 * socket call listed here is forwarded to the wrapped socket.
 */
package com.pelvaro.mvpn.mitm2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A client socket whose first bytes were already read: its input replays them before the live
 * stream; everything else goes to the socket.
 */
public class PrebufferedSocket extends Socket {
    private final Socket socket;
    private final InputStream input;

    /**
     * The superclass part is an unconnected Socket, so any Socket method not overridden here acts
     * on that unconnected socket, not on the live connection.
     */
    public PrebufferedSocket(Socket socket, byte[] buffer, int length) throws IOException {
        this.socket = socket;
        // ByteArrayInputStream reads the caller's array in place, so the first length bytes of
        // buffer must stay unchanged until they have been read.
        this.input = new SequenceInputStream(new ByteArrayInputStream(buffer, 0, length), socket.getInputStream());
    }

    /**
     * The same stream is returned on every call, so the saved bytes are replayed only once.
     */
    @Override public InputStream getInputStream() { return input; }
    @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    /**
     * Closes the wrapped socket, which also ends the live part of the input stream.
     */
    @Override public void close() throws IOException { socket.close(); }
    @Override public boolean isClosed() { return socket.isClosed(); }
    @Override public boolean isConnected() { return socket.isConnected(); }
    @Override public boolean isBound() { return socket.isBound(); }
    @Override public boolean isInputShutdown() { return socket.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
    @Override public void shutdownInput() throws IOException { socket.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
    @Override public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    @Override public int getPort() { return socket.getPort(); }
    @Override public int getLocalPort() { return socket.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    @Override public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
    @Override public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    @Override public void setSendBufferSize(int size) throws SocketException { socket.setSendBufferSize(size); }
    @Override public int getSendBufferSize() throws SocketException { return socket.getSendBufferSize(); }
    @Override public void setReceiveBufferSize(int size) throws SocketException { socket.setReceiveBufferSize(size); }
    @Override public int getReceiveBufferSize() throws SocketException { return socket.getReceiveBufferSize(); }
    @Override public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    @Override public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    @Override public String toString() { return "Prebuffered" + socket; }
}
