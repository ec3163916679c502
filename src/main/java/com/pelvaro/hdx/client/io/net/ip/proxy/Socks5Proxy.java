/*
 * Performs the client side of a SOCKS5 handshake over a socket that is already open to the proxy,
 * and returns that same socket tunnelled to the destination. connect runs the steps in a fixed
 * order because the server answers each message before the next may be sent: greeting, method
 * selection, optional username/password sub-negotiation, CONNECT request, CONNECT reply.
 * Credentials live in a static table shared by every instance, so a login accepted once can be
 * reused by later connections. A rejected login ends in RetryException or FatalProxyException, and
 * csgMode only decides which error keys are reported.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.io.net.ip.AuthHandler;
import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.NamedFlag;
import display.DeviceUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

// SOCKS5 proxy with optional username/password authentication
public final class Socks5Proxy extends AuthProxy {
    /**
     * Static, so every Socks5Proxy shares one credential table; it reaches the base class through
     * getAuthStateTable.
     */
    private static final Hashtable cache = new Hashtable();
    /**
     * When true, failures report the CSG error keys instead of the plain SOCKS ones; it must be
     * set before connect for that call's errors to use them.
     */
    private boolean csgMode = false;

    public Socks5Proxy(final HostPort endpoint, final AuthHandler ah, final String u, final String p) {
        super(endpoint, ah, u, p);
    }

    /*
     * Read the method selection reply from the SOCKS server.
     * 
     * If the server selects username/password authentication then
     * this method will attempt it. Returns false if the server sent
     * a SOCKS4-style reply instead.
     */
    private boolean negotiateMethod(final InputStream in, final OutputStream out) throws ProxyException, RetryException {
        final byte buffer[] = new byte[256];
        int count;

        /*
         * Expect either 2 bytes (SOCKS5 response) or 8 bytes (SOCKS4 response)
         */
        try {
            // A SOCKS5 reply is two bytes starting with version 5; a leading 0 marks a
            // SOCKS4-shaped reply, so six more bytes are read to make eight. For example, 05 02
            // gives count 2 and selects username/password.
            count = readFully(in, buffer, 0, 2);
            if (count == 2 && buffer[0] == 0) {
                count += readFully(in, buffer, 2, 6);
            }
        } catch (IOException ioe) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", ioe, (String) null);
        }

        if (count == 8) {
            // SOCKS4 reply... of sorts
            if (buffer[0] != 0) {
                // Should always be zero, if not bad implementation
                throw new ProxyException("PRXY_SOCKS_ERROR", (String) null);
            }

            // A SOCKS4 reply is not accepted
            return false;
        }

        // A short read of either shape lands here, as does any count other than the full 2 or 8.
        if (count != 2) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }

        if (buffer[0] != 5) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }

        switch (buffer[1]) {
            case 0: // No-auth
                break;

            case 2: // Username and password
                NamedFlag ncp;

                // Use configured credentials if nothing is cached yet
                if ((ncp = getAuthState()) == null && !HdxUtil.isNullOrEmpty(username) && !HdxUtil.isNullOrEmpty(password)) {
                    ncp = new NamedFlag(username, password);
                    storeAuthState(ncp);
                } else if (ncp == null || !ncp.isActive()) {
                    if ((ncp = authenticator.createCredentials("SOCKS", endpoint.toString())) == null) {
                        // No credentials supplied
                        clearAuthState();

                        // Report failure
                        throw new FatalProxyException(csgMode ? "PRXY_AUTH_FAILED_ERROR_CSG" : "PRXY_AUTH_FAILED_ERROR_SOCKS", null);
                    }

                    // Keep track and cache credentials
                    incrementFailureCount();
                    storeAuthState(ncp);
                }

                // The sub-negotiation goes on the same stream, straight after the server chose
                // method 2.
                writeAuthRequest(out, ncp);

                if (!readAuthResponse(in)) {
                    // Retry if not yet denied too many times and this is the first time around or the handler allows it.
                    if (hasExceededRetries() || (getFailureCount() != 0 && !authenticator.requiresAuthentication())) {
                        // Return failure
                        clearAuthState();
                        throw new FatalProxyException(csgMode ? "PRXY_AUTH_FAILED_ERROR_CSG" : "PRXY_AUTH_FAILED_ERROR_SOCKS", null);
                    }

                    // Try again...
                    throw new RetryException();
                }

                // Successful
                ncp.setActive(true);
                return true;

            default: // All others
                throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }

        // Only the no-auth case reaches here.
        return true;
    }

    /**
     * Consumes the BND.ADDR field of a CONNECT reply so the stream is positioned after it; the
     * bytes are discarded. A domain name has a one-byte length, so at most 255 bytes, which fits
     * the buffer.
     */
    private void readAddress(final InputStream in) throws IOException {
        final byte buffer[] = new byte[512];
        int read;

        switch (read = in.read()) {
            case -1:
                throw new EOFException();

            case 1: // IPv4, 4 bytes.
                if (readFully(in, buffer, 0, 4) != 4) {
                    throw new SocketException("Error in read IPV4 address.");
                }
                break;

            case 3: // Domain-name, 1 byte for length of string, plus string
                if ((read = in.read()) == -1) {
                    throw new EOFException();
                }
                if (readFully(in, buffer, 0, read) != read) {
                    throw new SocketException("Error in read domain name address.");
                }
                break;

            case 4: // IPv6, 16 bytes.
                throw new SocketException("IPv6 not supported for SOCKS.");

            default:
                throw new SocketException("Unrecognised SOCKS address type: " + read);

        }
    }

    /**
     * Reads and discards the two-byte BND.PORT that ends the CONNECT reply.
     */
    private void readBoundPort(final InputStream in) throws IOException {
        final byte buffer[] = new byte[2];

        if (readFully(in, buffer, 0, 2) != 2) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }
    }

    /**
     * The reply is version then status, and only status 0 means accepted. I/O errors return false
     * rather than throwing, so the caller's retry or fatal logic decides what happens next.
     */
    private boolean readAuthResponse(final InputStream in) throws ProxyException {
        final byte buffer[] = new byte[2];

        try {
            return readFully(in, buffer, 0, 2) == 2 && buffer[1] == 0;
        } catch (IOException me) {
            return false;
        }
    }

    /**
     * Reads VER, REP and RSV. A nonzero REP returns false, which connect reports as
     * PRXY_CONNECTION_ERROR. On success the address and port are read out so nothing of the reply
     * is left on the stream.
     */
    private boolean readConnectReply(final InputStream in) throws ProxyException {
        final byte buffer[] = new byte[3];

        try {
            if (readFully(in, buffer, 0, 3) != 3) {
                throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
            }

            if (buffer[1] != 0) {
                // Non-success...
                return false;
            }

            // Read the remainder of the reply that we should ignore.
            readAddress(in);
            readBoundPort(in);

            return true;
        } catch (IOException ioe) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }
    }

    /**
     * Layout is version 1, username length, username, password length, password. Each field is cut
     * to 255 bytes because its length is one byte, so at most 513 bytes are used. For example,
     * "bob" and "pw" give 01 03 b o b 02 p w, eight bytes. The strings are encoded with the
     * platform default charset.
     */
    private void writeAuthRequest(final OutputStream out, final NamedFlag ncp) throws ProxyException {
        // Send username and password
        final byte bytes[] = new byte[514];
        final byte u[] = ncp.name.getBytes();
        final byte p[] = ncp.value.getBytes();
        
        int usernameLength = Math.min(u.length, 255);
        int passwordLength = Math.min(p.length, 255);
        int pos = 0;

        bytes[pos++] = 1; // Sub-negotiation version (always 1)
        bytes[pos++] = (byte) usernameLength; // Username length

        System.arraycopy(u, 0, bytes, pos, usernameLength);
        pos += usernameLength;

        bytes[pos++] = (byte) passwordLength; // Password length

        System.arraycopy(p, 0, bytes, pos, passwordLength);
        pos += passwordLength;

        try {
            out.write(bytes, 0, pos);
        } catch (IOException ioe) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", ioe, (String) null);
        }
    }

    /**
     * Layout is VER CMD RSV ATYP ADDR PORT. The 262-byte buffer covers the longest domain form: 4
     * + 1 + 255 + 2.
     */
    private void writeConnectRequest(final OutputStream out, final HostPort dst) throws IOException {
        final byte bytes[] = new byte[262];

        bytes[0] = 5; // Version
        bytes[1] = 1; // Connect command
        bytes[2] = 0; // Reserved
        
        // A host recognised as IPv4 is sent as four raw bytes; any other host goes as a domain
        // name for the proxy to resolve.
        if (HdxUtil.isIpv4Address(dst.host)) {
            final InetAddress ia = InetAddress.getByName(dst.host);
            final byte ip[] = ia.getAddress();

            bytes[3] = 1; // IPv4
            System.arraycopy(ip, 0, bytes, 4, 4);

            // The port is big-endian; 443 becomes 0x01 0xBB.
            bytes[8] = (byte) (dst.port >> 8); // Port
            bytes[9] = (byte) dst.port;

            out.write(bytes, 0, 10);
        } else {
            bytes[3] = 3; // FQDN
            final byte host[] = dst.host.getBytes(DeviceUtils.getCharsetName("ASCII"));
            // The domain is truncated to 255 bytes because its length must fit in one byte.
            final int len = Math.min(host.length, 255);
            bytes[4] = (byte) len;
            System.arraycopy(host, 0, bytes, 5, len);

            int pos = 5 + len;

            // Port
            bytes[pos++] = (byte) (dst.port >> 8);
            bytes[pos++] = (byte) dst.port;

            out.write(bytes, 0, pos);
        }
    }

    /**
     * Offers two methods, no-auth and username/password, and the server picks one in its reply.
     */
    private void writeGreeting(final OutputStream out) throws ProxyException {
        final byte bytes[] = new byte[] {
            5, // Version
            2, // Number of methods
            0, // No auth
            2  // Alternative is username and password
        };

        try {
            out.write(bytes, 0, 4);
        } catch (IOException ioe) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", (String) null);
        }
    }

    /**
     * The socket must already be connected to the proxy. It is returned unchanged once the proxy
     * reports the tunnel is up, and any failed step throws without closing it.
     */
    @Override
    public Socket connect(final Socket socket, final HostPort dst, CgpEventListener pel) throws ProxyException, RetryException {
        InputStream in;
        OutputStream out;

        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException ioe) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", ioe, (String) null);
        }

        writeGreeting(out);

        // False means the server answered with a SOCKS4-shaped reply, which is refused.
        if (!negotiateMethod(in, out)) {
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
        }

        try {
            writeConnectRequest(out, dst);
        } catch (IOException ioe) {
            throw new ProxyException(csgMode ? "PRXY_CSG_SOCKS_ERROR" : "PRXY_SOCKS_ERROR", ioe, (String) null);
        }

        if (!readConnectReply(in)) {
            throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
        }

        return socket;
    }

    @Override
    protected Hashtable getAuthStateTable() {
        return Socks5Proxy.cache;
    }

    /**
     * Affects only which error keys later failures use.
     */
    public void setCsgMode(final boolean csg) {
        this.csgMode = csg;
    }
}
