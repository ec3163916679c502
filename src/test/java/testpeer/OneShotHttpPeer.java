/*
 * Serves exactly one HTTP exchange on a loopback port. A background thread accepts a single
 * connection, stores the request line and headers in seen, replies 200 with the body hello and
 * closes the connection. seen stays null until the head has been read, and any error leaves it as
 * it is.
 */
package testpeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** A loopback HTTP host for one request: it keeps the request's head and answers "hello". */
public final class OneShotHttpPeer {
    public final ServerSocket socket;
    public final AtomicReference<String> seen = new AtomicReference<>();
    public final Thread thread;

    public OneShotHttpPeer() throws Exception {
        // Port 0 lets the system choose a free port, which callers read through
        // socket.getLocalPort(), and the backlog is 1.
        socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(() -> {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                StringBuilder head = new StringBuilder();
                // Reading stops at the empty line that ends the head, so a request body is never
                // read. Each header line is kept with an LF ending.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    head.append(line).append('\n');
                }
                seen.set(head.toString());
                // Content-Length 5 matches the five bytes of hello.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception ignore) {
            }
        });
        thread.start();
    }
}
