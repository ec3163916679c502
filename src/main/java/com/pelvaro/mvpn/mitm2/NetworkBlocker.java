/*
 * Runs a loopback proxy: run accepts clients on a free port and hands each one to serve on a
 * shared pool of daemon threads. serve reads the request head and parses its request line. A
 * CONNECT goes to connect, which either refuses the host or opens the target and relays bytes both
 * ways with two pump calls. Any other request goes, with the bytes already read, to one of two
 * HTTP servers; tunnels picks which from the Host header. stop and run share the volatile stopped
 * flag and serverSocket, so closing the socket from another thread ends the accept loop.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import clientcert.MvpnLogger;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * The micro-VPN's local proxy: listens on loopback and serves each client connection. A plain
 * HTTP request goes to the HTTP server, through the gateway ("AG") when the split-tunnel rules
 * tunnel its host, else directly. A CONNECT is relayed as is to its target, unless its host is
 * tunnelled: intercepting TLS needs a certificate for the host, which this proxy cannot make, so
 * that connection is refused. Connections to the gateway's own addresses are always direct.
 */
public class NetworkBlocker implements Runnable {
    private static final String TAG = "MVPN-MITM-Proxy";
    private static final MvpnLogger log = MvpnLogger.getInstance();
    /**
     * Static, so every instance shares these 20 threads. They run serve tasks and the
     * target-to-client pumps, and each relayed CONNECT holds two of them while it lasts.
     */
    private static final ExecutorService relays = ThreadPools.newThreadPool(20);

    private final Context context;
    private final String proxyId;
    private final ArrayList<String> proxyAddresses;
    private final TunnelConfiguration configuration;
    private final MitmHttpServer tunnelledServer;
    private final MitmHttpServer directServer;
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    public NetworkBlocker(Context context, String proxyName, ArrayList<String> proxyAddresses, TunnelConfiguration configuration) {
        this.context = context;
        // The id is the name (or "mitm" when null), a dash and 16 lowercase hex digits from 8
        // random bytes.
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        StringBuilder id = new StringBuilder(proxyName == null ? "mitm" : proxyName).append('-');
        for (byte b : nonce) {
            id.append(String.format(Locale.ROOT, "%02x", b));
        }
        this.proxyId = id.toString();
        this.proxyAddresses = proxyAddresses;
        this.configuration = configuration;
        // Copied into a fresh list, so a missing configuration or exclusion list gives an empty
        // one rather than null.
        ArrayList<String> excluded = new ArrayList<>();
        if (configuration != null && configuration.getProxyExclusionList() != null) {
            excluded.addAll(configuration.getProxyExclusionList());
        }
        // Both servers share this factory with secureTargets false, so their direct upstreams are
        // plain sockets; the servers differ only in the auth type they pass on.
        MitmSocketFactory plain = new MitmSocketFactory(context, false, excluded);
        this.tunnelledServer = new MitmHttpServer(context, MitmSocketFactory.AUTH_TYPE_AG, false, plain);
        this.directServer = new MitmHttpServer(context, MitmSocketFactory.AUTH_TYPE_DIRECT, false, plain);
    }

    public String getProxyId() {
        return proxyId;
    }

    /** The loopback port the proxy listens on, -1 before it listens. */
    public int getPort() {
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : -1;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        // Set before closing so that run, when accept then throws, sees stopped and does not log
        // the close as an error.
        stopped = true;
        ServerSocket s = serverSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            log.logInfo(TAG, "Proxy listening on port " + serverSocket.getLocalPort());
            while (!stopped) {
                Socket client = serverSocket.accept();
                relays.submit(() -> serve(client));
            }
        } catch (IOException e) {
            if (!stopped) {
                log.logErrorWithThrowable(TAG, "Proxy stopped", e);
            }
        } finally {
            // Also covers a failed bind or accept, so isStopped is true whenever run has returned.
            stopped = true;
        }
    }

    private boolean tunnels(String host) {
        // A request with no Host header (null) and the gateway's own addresses never tunnel. With
        // no configuration or no rules, every host goes direct.
        if (host == null || proxyAddresses.contains(host)) {
            return false;
        }
        SplitTunnelRules rules = configuration != null ? configuration.getSplitTunnelRules() : null;
        return rules != null && rules.shouldTunnel(host);
    }

    /** Reads the client's request head and hands the connection on. */
    private void serve(Socket client) {
        try {
            byte[] buffer = new byte[8192];
            // If the client closes at once, length is 0, the request line splits to one empty
            // part, and the connection is closed below.
            int length = readHead(client.getInputStream(), buffer);
            String head = new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
            String[] requestLine = head.split("\r\n", 2)[0].split(" ");
            if (requestLine.length < 2) {
                client.close();
                return;
            }
            if ("CONNECT".equalsIgnoreCase(requestLine[0])) {
                connect(client, requestLine[1], buffer, head, length);
                return;
            }
            String host = hostOf(head);
            (tunnels(host) ? tunnelledServer : directServer).handleConnection(buffer, length, client);
        } catch (IOException e) {
            log.logErrorWithThrowable(TAG, "Client connection failed", e);
            closeQuietly(client);
        }
    }

    private void connect(Socket client, String authority, byte[] buffer, String head, int length) throws IOException {
        // "example.com:8443" gives host "example.com" and port 8443; an authority without a colon
        // gets port 443.
        int colon = authority.lastIndexOf(':');
        String host = colon > 0 ? authority.substring(0, colon) : authority;
        int port = colon > 0 ? Integer.parseInt(authority.substring(colon + 1)) : 443;
        OutputStream toClient = client.getOutputStream();
        if (tunnels(host)) {
            log.logError(TAG, "Cannot intercept TLS to tunnelled host " + host);
            // The client gets an empty 502 and is closed; no target connection is made.
            toClient.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.close();
            return;
        }
        Socket target = new Socket();
        // A 30 s timeout. A failure throws to serve, which logs it and closes the client.
        target.connect(new InetSocketAddress(host, port), 30000);
        toClient.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        toClient.flush();
        // Bytes that arrived with the CONNECT head in the same read, such as the start of a TLS
        // handshake, go to the target first. With no terminator indexOf gives -1, so headEnd is 3
        // and the guard skips this. For a 40-byte head and length 300, 260 bytes are forwarded.
        int headEnd = head.indexOf("\r\n\r\n") + 4;
        if (headEnd > 3 && headEnd < length) {
            target.getOutputStream().write(buffer, headEnd, length - headEnd);
        }
        // Target-to-client runs on the pool, client-to-target on this thread. Each pump closes
        // both sockets when its source ends, which also breaks the other pump's blocked read.
        relays.submit(() -> pump(target, client));
        pump(client, target);
    }

    private static void pump(Socket from, Socket to) {
        byte[] chunk = new byte[8192];
        try (InputStream in = from.getInputStream()) {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
                out.flush();
            }
        } catch (IOException ignore) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    /** Reads until the end of the request head, or until the buffer is full; returns the bytes read. */
    private static int readHead(InputStream in, byte[] buffer) throws IOException {
        // Stops at the blank line ending the head, at end of stream, or when all 8192 bytes are
        // filled. The whole buffer is decoded again after each read, and bytes past the head may
        // be included.
        int length = 0;
        while (length < buffer.length) {
            int n = in.read(buffer, length, buffer.length - length);
            if (n == -1) {
                break;
            }
            length += n;
            if (new String(buffer, 0, length, StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) {
                break;
            }
        }
        return length;
    }

    private static String hostOf(String head) {
        // Only the first Host line counts, matched case-insensitively. "Host: example.com:8080"
        // gives "example.com"; no such line gives null.
        for (String line : head.split("\r\n")) {
            if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                String value = line.substring(5).trim();
                int colon = value.lastIndexOf(':');
                return colon > 0 ? value.substring(0, colon) : value;
            }
        }
        return null;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
