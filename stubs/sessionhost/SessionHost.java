/*
 * Stand-in session host (stubs/): a plain TCP server on this machine that takes the part of the
 * remote session host the app's engine connects to. It is not a real host: it speaks the opening
 * exchange and a small desktop of its own (see HostSession), no more.
 *
 * Settings (arguments win over system properties):
 *   --address A / -Dsessionhost.address   address to listen on (default 127.0.0.1)
 *   --port N    / -Dsessionhost.port      port (default 1494; 0 picks a free one)
 *   --size WxH  / -Dsessionhost.size      desktop size (default 800x600)
 *   --clipboard TEXT / -Dsessionhost.clipboard   text the host places on the clipboard at start
 */
package sessionhost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SessionHost implements Runnable {
    final String address;
    final int requestedPort;
    final int width;
    final int height;
    final String clipboard;
    private ServerSocket server;
    private volatile HostSession current;

    public SessionHost(String address, int port, int width, int height, String clipboard) {
        this.address = address;
        this.requestedPort = port;
        this.width = width;
        this.height = height;
        this.clipboard = clipboard;
    }

    /** Settings from system properties, then "--name value" arguments. */
    public static SessionHost fromSettings(String[] args) {
        String address = System.getProperty("sessionhost.address", "127.0.0.1");
        String port = System.getProperty("sessionhost.port", "1494");
        String size = System.getProperty("sessionhost.size", "800x600");
        String clipboard = System.getProperty("sessionhost.clipboard");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": address = args[i + 1]; break;
                case "--port": port = args[i + 1]; break;
                case "--size": size = args[i + 1]; break;
                case "--clipboard": clipboard = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown setting " + args[i]);
            }
        }
        String[] wh = size.split("x");
        return new SessionHost(address, Integer.parseInt(port),
                Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), clipboard);
    }

    /** Binds the listening socket; returns the port it listens on. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(address), requestedPort));
        Thread t = new Thread(this, "sessionhost-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The session being served, or the last one. */
    public HostSession getSession() {
        return current;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                HostSession session = new HostSession(socket, this);
                current = session;
                Thread t = new Thread(session, "sessionhost-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    public void stop() throws IOException {
        server.close();
        HostSession s = current;
        if (s != null) {
            s.close();
        }
    }

    static void log(String msg) {
        System.out.println("sessionhost: " + msg);
    }

    public static void main(String[] args) throws Exception {
        SessionHost host = fromSettings(args);
        int port = host.start();
        log("listening on " + host.address + ":" + port + ", desktop " + host.width + "x" + host.height);
        Thread.currentThread().join();
    }
}
