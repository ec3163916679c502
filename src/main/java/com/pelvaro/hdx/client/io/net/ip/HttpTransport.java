/*
 * Speaks just enough HTTP/1.1 over a raw socket to open a proxy tunnel with CONNECT or to fetch a
 * URL with GET. connect runs a loop: it writes a request, reads and parses the response header
 * into a map with lower-case keys, then returns, follows a redirect with a new ProxyUrl, reads
 * again after a 100 status, or throws. ProxyUrl splits a URL string into the pieces the request
 * line needs. connectThroughProxy is the public entry and always uses tunnel mode, so it expects a
 * Socket back. Sockets opened here are closed on failure; a caller's socket is never closed.
 */
package com.pelvaro.hdx.client.io.net.ip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public final class HttpTransport {
    /**
     * Returns the open socket in tunnel mode, and otherwise the response body stream, which is
     * chunk-decoded when the server says chunked. destHost and destPort name the machine a new
     * socket connects to and go into the Host header, while url names the target written into the
     * request line. On success the socket stays open for the caller.
     */
    private static Object connect(Socket clientSocket, ProxyUrl url, String destHost, int destPort, boolean isTunnel, String authString, boolean isIP) throws IOException {
        String url_protocol = url.getScheme();
        // Tunnel mode skips this check because the host-and-port ProxyUrl form has a null scheme.
        // ProxyUrl keeps the slashes in the scheme, which is why the comparison uses the full
        // prefix.
        if (!isTunnel && (url_protocol == null || !url_protocol.equalsIgnoreCase("http://"))) {
            throw new UnknownServiceException("Unsupported URL protocol: " + url_protocol);
        }
        boolean authRequired = authString != null;
        OutputStream os = null;
        Socket socket = null;
        // cookie is the URL for the current round and is replaced on each redirect. needConnect
        // and sendCommand are cleared after a 100 status so that the loop only reads again.
        ProxyUrl cookie = url;
        boolean needConnect = true;
        boolean sendCommand = true;
        try {
        while (true) {
            String host = cookie.getHost();
            int port = cookie.getPort();
            String file = cookie.getRequestPath();
            String userinfo = cookie.getUserInfo();
            String hostport = host + ":" + port;
            // Unless the caller says host is already an address, the request line uses the
            // resolved address. A failed lookup is ignored and the name is kept.
            if (!isIP) {
                try {
                    InetAddress addr = InetAddress.getByName(host);
                    hostport = addr.getHostAddress() + ":" + port;
                    if (DebugFlag.isEnabled()) {
                        System.out.println("HostPort got after DNS lookup is.." + hostport);
                    }
                } catch (IOException e) {
                }
            }
            // True when the socket goes to a machine other than the target host. This selects the
            // absolute URL in GET and the Proxy-Authorization header.
            boolean remoteProxy = !destHost.equalsIgnoreCase(host);
            if (needConnect) {
                // A caller-supplied socket is used as is and is never replaced. Otherwise any
                // socket opened in an earlier round is closed before a new one is opened.
                if (clientSocket != null) {
                    socket = clientSocket;
                } else {
                    closeOwned(socket, clientSocket);
                    socket = new Socket(destHost, destPort);
                }
                os = socket.getOutputStream();
            }
            if (sendCommand) {
                // For example, a tunnel to host h on port 443 sends CONNECT h:443. A direct fetch
                // sends GET with only the path, and a fetch through another machine sends GET with
                // the full raw URL.
                String request = isTunnel ? "CONNECT " + hostport + " HTTP/1.1\r\n" : remoteProxy ? "GET " + cookie.getRawUrl() + " HTTP/1.1\r\n" : "GET " + file + " HTTP/1.1\r\n";
                String request2 = ((((((request + "Accept-Charset: US-ASCII, ASCII, ANSI_X3.4-1968; q=0.9, ISO646-US; q=0.7, ANSI_X3.4-1986; q=0.6, us; q=0.4, IBM467; q=0.2, cp367; q=0.2, *; q=0.1\r\n") + "Accept-Encoding: identity, \r\n") + "Cache-Control: no-cache, no-store\r\n") + "Connection: close\r\n") + "Host: " + destHost + ":" + destPort + "\r\n") + "Pragma: no-cache\r\n") + "User-Agent: Mozilla/4.0 (compatible; JICA/7.0)\r\n";
                // authString is inserted verbatim as the header value, so it has to already hold
                // the scheme word and the encoded credentials.
                if (authRequired) {
                    if (remoteProxy || isTunnel) {
                        request2 = request2 + "Proxy-Authorization: ";
                    } else {
                        request2 = request2 + "Authorization: ";
                    }
                    request2 = request2 + authString + "\r\n";
                }
                String request4 = request2 + "\r\n";
                if (DebugFlag.isEnabled()) {
                    // credentials are kept out of the debug output
                    String logged = authRequired ? request4.replace(authString, "<hidden>") : request4;
                    System.out.println("\n\n\nHTTPTransport.connectToURL() >>>>>> Request String = " + logged);
                }
                try {
                    // The ASCII charset is tried first. If the platform rejects that charset name,
                    // the platform default encoding is used instead.
                    byte[] mybytearray = request4.getBytes("ASCII");
                    os.write(mybytearray);
                } catch (UnsupportedEncodingException e) {
                    byte[] mybytearray2 = request4.getBytes();
                    os.write(mybytearray2);
                }
            }
            InputStream is = socket.getInputStream();
            StringBuffer sb = new StringBuffer();
            // read the response header up to the first empty line
            while (true) {
                int next = is.read();
                // If the stream ends before the blank line, the header ends with whatever was read
                // so far.
                if (next < 0) {
                    break;
                }
                // Every byte other than a line feed is kept, so a carriage return before the line
                // feed stays in the text; trim removes it later from status, reason, names and
                // values.
                if (next != 10) {
                    sb.append((char) next);
                    continue;
                }
                // After a line feed, one optional carriage return is skipped. A second line feed
                // is the empty line that ends the header, and any other byte starts the next line.
                // A stream that ends right after a line feed is rejected.
                int next2 = is.read();
                if (next2 < 0) {
                    throw new ProtocolException("Invalid response - header not terminated.");
                }
                if (next2 == 13) {
                    next2 = is.read();
                }
                if (next2 == 10) {
                    break;
                }
                sb.append('\n');
                sb.append((char) next2);
            }
            String header = sb.toString();
            if (DebugFlag.isEnabled()) {
                System.out.println("\n\n\nHTTPTransport.connectToURL() >>>>>> Response Header = " + header);
            }
            // Lines without a colon are either the status line, which is the first such line and
            // must start with HTTP, or continuation text added to the previous header. Every other
            // line is a name and a value.
            Hashtable headers = new Hashtable();
            StringTokenizer st = new StringTokenizer(header, "\n");
            int statusCode = 0;
            String reasonPhrase = null;
            String headerName = null;
            boolean baseline = false;
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                int position = line.indexOf(58);
                if (position < 0) {
                    if (!baseline) {
                        if (!line.startsWith("HTTP")) {
                            throw new ProtocolException("Illegal HTTP response header: " + line);
                        }
                        String line2 = line.replace('\t', ' ');
                        int first_space = line2.indexOf(47);
                        if (first_space >= 0) {
                            String version = line2.substring(first_space + 1).trim();
                            int dot = version.indexOf(46);
                            if (dot >= 0) {
                                try {
                                    int major = Integer.parseInt(version.substring(0, dot));
                                } catch (NumberFormatException e) {
                                }
                                int dot2 = dot + 1;
                                try {
                                    int minor = Integer.parseInt(version.substring(dot2));
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                        int first_space2 = first_space + 1;
                        // For HTTP/1.1 200 OK the slash is at 4, second_space is 8 and
                        // second_space2 is 12, giving status 200 and reason OK. Without a reason
                        // phrase, the status runs to the end of the line.
                        int second_space = line2.indexOf(32, first_space2);
                        int second_space2 = line2.indexOf(32, second_space + 1);
                        // A status line with no space after the slash is rejected, and so is a
                        // status that is not an integer.
                        if (second_space < 0) {
                            throw new ProtocolException("Misunderstood status header: " + line2);
                        }
                        String statusStr = second_space2 >= 0 ? line2.substring(second_space, second_space2).trim() : line2.substring(second_space).trim();
                        try {
                            statusCode = Integer.parseInt(statusStr);
                        } catch (NumberFormatException e) {
                            throw new ProtocolException("Don't understand status code: " + line2);
                        }
                        if (second_space2 >= 0) {
                            reasonPhrase = line2.substring(second_space2).trim();
                            baseline = true;
                        } else {
                            baseline = true;
                        }
                    } else {
                        // Continuation text before any named header is rejected. Otherwise the
                        // whole line is appended to that header's value after a comma.
                        if (headerName == null) {
                            throw new ProtocolException("Illegal HTTP response header: " + line);
                        }
                        String prev = (String) headers.get(headerName);
                        if (prev == null) {
                            headers.put(headerName, line.substring(position + 1).trim());
                        } else {
                            headers.put(headerName, prev + "," + line.substring(position + 1).trim());
                        }
                    }
                } else {
                    String key = line.substring(0, position).trim().toLowerCase(Locale.ENGLISH);
                    String previous = (String) headers.get(key);
                    headerName = key;
                    if (previous == null) {
                        headers.put(headerName, line.substring(position + 1).trim());
                    } else {
                        // Repeated headers are merged into one comma-separated value. Header keys
                        // are stored in lower case.
                        headers.put(headerName, previous + "," + line.substring(position + 1).trim());
                    }
                }
            }
            // Status 100 loops to read another header on the same stream, and 200 and 203 succeed.
            // Redirects, auth challenges, 404 and every other code go through the switch.
            if (statusCode != 100) {
                if (statusCode != 200 && statusCode != 203) {
                    switch (statusCode) {
                        case 301:
                        case 302:
                        case 303:
                        case 307:
                            String newUrl = (String) headers.get("location");
                            if (newUrl == null) {
                                throw new UnknownHostException("Cannot find new Location!");
                            }
                            // A redirect restarts the round with the Location URL and clears
                            // authRequired, so the next request has no auth header.
                            cookie = new ProxyUrl(newUrl.trim());
                            needConnect = true;
                            sendCommand = true;
                            authRequired = false;
                            continue;
                        case 401:
                        case 407:
                            // The challenge header matching the status is parsed and handed to the
                            // caller inside the exception. Bytes already available are skipped
                            // before throwing.
                            String challenge = statusCode == 401 ? (String) headers.get("www-authenticate") : (String) headers.get("proxy-authenticate");
                            AuthHeaderParser auth = new AuthHeaderParser(challenge);
                            drainStream(is);
                            throw new AuthRequiredException(auth);
                        case 404:
                            throw new FileNotFoundException("Resource not found: " + reasonPhrase);
                        default:
                            throw new ProtocolException("General Protocol Exception : " + statusCode + " " + reasonPhrase);
                    }
                }
                // Only GET responses are checked for chunked encoding. A tunnel returns the raw
                // socket instead of a stream.
                if (!isTunnel) {
                    String res = (String) headers.get("transfer-encoding");
                    if ("chunked".equalsIgnoreCase(res)) {
                        return new ChunkedInputStream(is);
                    }
                    return is;
                }
                return socket;
            }
            // 100 Continue: read the next response on the same connection
            needConnect = false;
            sendCommand = false;
            authRequired = false;
        }
        } catch (IOException e) {
            // Any IOException or runtime failure closes a socket opened here before it is
            // rethrown.
            closeOwned(socket, clientSocket);
            throw e;
        } catch (RuntimeException e) {
            closeOwned(socket, clientSocket);
            throw e;
        }
    }

    /**
     * Closes socket only when this class opened it, and ignores close failures. A null or
     * caller-owned socket is left alone.
     */
    private static void closeOwned(Socket socket, Socket clientSocket) {
        if (socket != null && socket != clientSocket) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * In each pass it skips as many bytes as available reports, and it stops when none are
     * reported, when skip returns a negative count, or on any exception.
     */
    private static void drainStream(InputStream is) {
        while (true) {
            try {
                int av = is.available();
                if (av > 0) {
                    long n = is.skip(av);
                    if (n < 0) {
                        return;
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Opens a CONNECT tunnel to destAddr:destPort through the proxy at proxyAddr:proxyPort,
     * reusing socket if one is given. Tunnel mode returns the socket on success, so the exception
     * covers only a result of another type.
     */
    public static Socket connectThroughProxy(Socket socket, String proxyAddr, int proxyPort, String destAddr, int destPort, String authString, boolean isIP) throws IOException {
        Object connectObj = connect(socket, new ProxyUrl(destAddr, destPort), proxyAddr, proxyPort, true, authString, isIP);
        if (connectObj instanceof Socket) {
            return (Socket) connectObj;
        }
        throw new IllegalStateException("Expected Socket, obtained: " + connectObj.getClass().getName());
    }

    /**
     * Splits a URL into the scheme with its slashes, the user info with its trailing separator,
     * the host, the port and the request path. The raw string is kept for absolute-form requests.
     */
    static class ProxyUrl {
        private final URL parsedUrl;
        private int port;
        private final String rawUrl;
        private final String requestPath;
        private final String scheme;
        private final String host;
        private final String userInfo;
        private final String prefix;

        String getUserInfo() {
            return this.userInfo;
        }

        String getHost() {
            return this.host;
        }

        int getPort() {
            return this.port;
        }

        String getScheme() {
            return this.scheme;
        }

        String getRequestPath() {
            return this.requestPath;
        }

        String getRawUrl() {
            return this.rawUrl;
        }

        /**
         * Form for a plain host and port. It has no scheme or path, so it only works with tunnel
         * mode.
         */
        ProxyUrl(String str, int port) {
            this.parsedUrl = null;
            this.requestPath = null;
            this.userInfo = null;
            this.scheme = null;
            this.prefix = null;
            this.rawUrl = null;
            this.host = str;
            this.port = port;
        }

        ProxyUrl(String rawUrl) throws IOException {
            this.rawUrl = rawUrl;
            try {
                // A malformed URL is reported as an IOException that carries the raw string.
                this.parsedUrl = new URL(this.rawUrl);
            } catch (MalformedURLException e) {
                throw new IOException("INVALID_PAC_URL: " + this.rawUrl);
            }
            this.host = this.parsedUrl.getHost();
            // The host is located by its first occurrence in the raw text. If the text does not
            // contain the host exactly as URL reports it, the URL is rejected.
            int start = rawUrl.indexOf(this.host);
            if (start < 0) {
                throw new IOException("INVALID_PAC_URL: " + rawUrl);
            }
            this.prefix = rawUrl.substring(0, start);
            int plen = this.prefix.length();
            int ix = this.prefix.indexOf(58);
            if (ix >= 0) {
                // the scheme runs up to the last slash following the colon
                while (ix < plen - 1 && this.prefix.charAt(ix + 1) == '/') {
                    ix++;
                }
                this.scheme = this.prefix.substring(0, ix + 1);
            } else {
                // With no colon in the prefix, the scheme is empty and the whole prefix becomes
                // user info.
                this.scheme = "";
            }
            this.userInfo = this.prefix.substring(ix + 1);
            int pathSearchStart = start + this.host.length();
            int start2 = rawUrl.indexOf(47, pathSearchStart);
            if (start2 >= 0) {
                this.requestPath = rawUrl.substring(start2);
            } else {
                this.requestPath = rawUrl.substring(pathSearchStart);
            }
            this.port = this.parsedUrl.getPort();
            if (this.port < 0) {
                this.port = 80;
            }
        }
    }
}
