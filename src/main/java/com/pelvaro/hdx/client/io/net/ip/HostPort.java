/*
 * Parses and prints a host with a port, keeping the square brackets for hosts written in bracket
 * form, such as IPv6 literals.
 */
package com.pelvaro.hdx.client.io.net.ip;

public final class HostPort {
    public final String host;
    public final int port;
    private final boolean bracketed;

    /**
     * Missing or non-numeric port text leaves defaultPort. For example, "[::1]:8443" gives host
     * ::1, port 8443 and bracketed, while "gateway:abc" gives host gateway with defaultPort.
     */
    public HostPort(String input, int defaultPort) {
        int port = defaultPort;
        String rest = input.trim();
        int open = rest.indexOf('[');
        int close = rest.indexOf(']');
        // Brackets count only when both appear with ] after [. The port is then read from the text
        // after ].
        boolean bracket = open != -1 && close != -1 && close > open;
        String host;
        if (bracket) {
            host = rest.substring(open + 1, close);
            rest = rest.substring(close + 1);
        } else {
            int sep0 = rest.indexOf(':');
            host = sep0 != -1 ? rest.substring(0, sep0) : rest;
        }
        int sep = rest.indexOf(':');
        if (sep != -1) {
            String maybePort = rest.substring(sep + 1);
            try {
                port = Integer.parseInt(maybePort);
            } catch (NumberFormatException e) {
            }
        }
        this.host = host;
        this.port = port;
        this.bracketed = bracket;
    }

    @Override
    public String toString() {
        if (this.bracketed) {
            return "[" + this.host + "]:" + this.port;
        }
        return this.host + ":" + this.port;
    }

    public HostPort(String host, int port, boolean bracketed) {
        this.host = host;
        this.port = port;
        this.bracketed = bracketed;
    }
}
